package com.zenrenix.taxophone.ui.bundle_simple_state

import app.order.OrderFacade
import ri.v_2

/**
 * The Boolean argument is ignored, so the current order is always loaded.
 */
internal object LoadCurrentOrderFunction : (Boolean) -> v_2<*> {
    override fun invoke(ignore: Boolean) = OrderFacade.getInstance().loadCurrentOrder()
}
