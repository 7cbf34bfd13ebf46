package bundles

import app.dialogs2.AttrErrorDialog
import app.dialogs2.CrewSelectionListeners
import com.zenrenix.taxophone.view.activities.base.LocationActivity
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog

/**
 * What every special-transport bundle screen offers its presenter: location, server time and the
 * dialogs the bundle base activity shows.
 */
interface BundleBaseView {
    fun applyLocation(consumer: LocationActivity.LocationConsumer?)

    fun getServerTime(): Long?

    fun loadData(listener: CrewSelectionListeners.Listener)

    fun showPhoneCallBackWait(type: PhoneCallBackWaitDialog.Type?, listener: PhoneCallBackWaitDialog.Listener?)

    fun showStatus(status: String?, fareAllowed: Boolean, isOrderAllowed: Boolean, listener: AttrErrorDialog.Listener?)
}
