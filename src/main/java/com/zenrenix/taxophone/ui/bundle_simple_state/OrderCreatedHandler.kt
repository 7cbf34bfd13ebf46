/*
 * Receives the response for a newly created order and hands it unchanged to the presenter's
 * onOrderCreationSuccess callback, adding no processing of its own.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse

internal class OrderCreatedHandler(private val presenter: BundleSimpleStatePresenter) : (OrderForCreatingResponse) -> Unit {
    override fun invoke(it: OrderForCreatingResponse) {
        presenter.onOrderCreationSuccess(it)
    }
}
