/*
 * A stateless singleton that maps an order id to the SingleSource returned by the order facade's
 * loadOrder.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

internal object LoadOrderFunction : (String) -> SingleSource<*> {
    override fun invoke(orderId: String) = OrderFacade.getInstance().loadOrder(orderId)
}
