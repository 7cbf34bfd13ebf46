package pincode

import backpress.ScreenCallback

/**
 * What the pin code screen's presenter asks of its host activity, beyond the error and loading
 * calls of ScreenCallback: close the screen, go back, offer the biometric settings.
 */
interface NotificationsView : ScreenCallback {

    fun onFinish()

    fun call()

    fun showBiometricDialog()
}
