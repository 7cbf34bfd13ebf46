/*
 * Marks the presenter as refreshing before asking it to refresh the order.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class EnableAndRefresh(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.setRefreshing(true)
        presenter.refreshOrder()
    }
}
