/*
 * A stateless singleton that ignores its Boolean input and returns the order facade's
 * current-order Single.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.order.OrderFacade
import io.reactivex.rxjava3.core.SingleSource

internal object LoadCurrentOrderFunction : (Boolean) -> SingleSource<*> {
    override fun invoke(ignore: Boolean) = OrderFacade.getInstance().loadCurrentOrder()
}
