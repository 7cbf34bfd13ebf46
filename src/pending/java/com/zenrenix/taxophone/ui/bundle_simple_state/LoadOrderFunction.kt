package com.zenrenix.taxophone.ui.bundle_simple_state

import app.order.OrderFacade
import ri.v_2

/**
 * Stateless singleton that returns whatever the order facade's load gives for this id.
 */
internal object LoadOrderFunction : (String) -> v_2<*> {
    override fun invoke(orderId: String) = OrderFacade.getInstance().loadOrder(orderId)
}
