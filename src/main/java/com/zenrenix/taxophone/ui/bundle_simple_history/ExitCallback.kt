/*
 * Lets a BundlesSimpleHistoryActivity close listener act as the orders-history finish listener by
 * passing onDone through; with a null listener it does nothing.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity

class ExitCallback internal constructor(
    private val closeListener: BundlesSimpleHistoryActivity.CloseListener?
) : OrdersHistoryActivity.FinishListener {

    override fun onDone() {
        closeListener?.onDone()
    }

}
