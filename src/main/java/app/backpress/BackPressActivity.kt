package app.backpress

import androidx.activity.OnBackPressedCallback
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity

abstract class BackPressActivity : ConnectivityActivity() {

    private class BackPressCallback(
        private val callback : () -> Boolean,
        private val activity: BackPressActivity
    ) : OnBackPressedCallback(true) {
        // When the callback does not consume the event, this handler steps aside and the dispatcher handles it
        override fun handleOnBackPressed() {
            // A true result means the callback consumed the press. Only a false result runs remove()
            // and then disables this activity's back callback.
            if (!callback()) {
                remove()
                activity.disableBackCallback()
            }
        }
    }


    open fun addBackCallback(callback: () -> Boolean) {
        onBackPressedDispatcher?.addCallback(this, BackPressCallback(callback, this@BackPressActivity))
    }

    protected open fun onOnline() {}

    protected open fun onOffline() {}

    fun isOffline() = !isOnline()

    protected fun disableBackCallback () {
        onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * The connectivity receiver is registered only while resumed. It is unregistered before
     * super.onPause and registered after super.onResume.
     */
    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        registerConnectivityReceiver()

    }

    /**
     * An event counts only when isOnline agrees, so a disconnect seen while still online does
     * nothing.
     */
    override fun onDisconnected() {
        if (!isOnline())
            onOffline()
    }

    override fun onConnected() {
        if (isOnline())
            onOnline()
    }
}
