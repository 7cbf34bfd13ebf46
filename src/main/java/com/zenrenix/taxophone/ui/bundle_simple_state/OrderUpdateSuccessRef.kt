/*
 * Wraps the presenter's onOrderUpdateSuccess as a function value that forwards each
 * UpdatedOrder.UpdateResult to it unchanged.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder

class OrderUpdateSuccessRef(
    private val presenter: BundleSimpleStatePresenter
) : (UpdatedOrder.UpdateResult) -> Unit {
    override fun invoke(result: UpdatedOrder.UpdateResult) {
        presenter.onOrderUpdateSuccess(result)
    }
}
