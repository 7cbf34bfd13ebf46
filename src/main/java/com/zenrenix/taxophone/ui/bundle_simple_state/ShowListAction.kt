/*
 * Callable that only calls the presenter's startCrewPlaceCheck when invoked.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

class ShowListAction(
    private val presenter: BundleSimpleStatePresenter
) : () -> Unit {
    override fun invoke() {
        presenter.startCrewPlaceCheck()
    }
}
