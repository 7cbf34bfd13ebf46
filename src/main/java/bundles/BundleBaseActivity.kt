package bundles

import android.os.Bundle
import app.currentorders.binding.CurrentOrdersTab
import app.dialogs2.AttrErrorDialog
import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import time.TimeProvider

/**
 * The base of the special-transport bundle screens: server time, the bundle list reload, the
 * options and status dialogs, and the hooks for a laid-out screen and loaded data.
 */
abstract class BundleBaseActivity : OrdersCounterActivity() {

    private val dataDisposables = CompositeDisposable()

    /** The tab the current orders screen opens on when left from a bundle screen. */
    protected val ordersActivityType: CurrentOrdersTab
        get() = CurrentOrdersTab.BUNDLES

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        window.decorView.post { onLayoutReady() }
    }

    /** Called once the screen's layout has been laid out. */
    protected open fun onLayoutReady() {
    }

    /** Called each time the bundle list has been reloaded. */
    protected open fun onDataReady() {
    }

    /** The device clock corrected by the offset to the server's clock. */
    protected fun getServerTimeMillis(): Long? =
        System.currentTimeMillis() + TimeProvider.getInstance().getServerTimeOffset()

    /** Reloads the client's bundles, then tells the screen its data is ready. */
    protected fun reloadData() {
        dataDisposables.add(
            JaldaToOrderManager.getInstance().loadOrdersMap()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onDataReady() }, { error -> showWrongAuthDialogIfUnauthorized(error) })
        )
    }

    private fun showWrongAuthDialogIfUnauthorized(error: Any?) {
        if (error is com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException) {
            showWrongAuthDialog()
        }
    }

    open fun showStatus(status: String?, fareAllowed: Boolean, isOrderAllowed: Boolean, listener: AttrErrorDialog.Listener?) {
        showAttrErrorDialog(status, fareAllowed, isOrderAllowed, listener)
    }

    /** A bundle screen has no toolbar of its own unless it gives one. */
    protected open fun getEmptyToolbar(): Void? = null

    protected fun handleBack() {
        onBackPressed()
    }

    override fun onDestroy() {
        dataDisposables.clear()
        super.onDestroy()
    }
}
