/*
 * Shows the app's error and confirmation dialogs. Most methods cast the given context to
 * AppCompatActivity and set a title, message, buttons and cancelability on an
 * AlertDialogs.AlertDialogBuilder. They then show that builder under a freshly generated tag. Two
 * methods show dialog fragments under fixed tags instead: the black-list dialog, driven by the
 * nested BlackListDialogListener, and the too-frequent error dialog. Every method needs a non-null
 * AppCompatActivity as its context, or the cast throws.
 */
package dialogs

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import com.zenrenix.taxophone.utils.PhoneUtils
import com.zenrenix.taxophone.utils.UrlOpener
import app.dialogs2.CrewSelectionListeners
import app.dialogs2.TooFrequentErrorDialog
import app.radius.TaxiCompanyRepository
import alerts.AlertDialogs
import messages.DataLossMessages

object ErrorDialogs {
    /**
     * Returns the object itself, so calls through instance and direct calls reach the same
     * singleton.
     */
    val instance: ErrorDialogs get() = this

    /**
     * Runs the callback only when it is non-null, so a null function is a no-op.
     */
    private fun invokeOkAction(function: (() -> Unit)?) {
        function?.invoke()
    }

    /**
     * Same null-tolerant call as invokeOkAction, kept separate for the cancel path.
     */
    private fun invokeDismissAction(function: (() -> Unit)?) {
        function?.invoke()
    }

    /**
     * The listener goes only to the positive button; the cancel button has no callback. The result
     * is always false, because show returns before the user picks anything.
     */
    fun showDataLossDialog(context: Context?, listener: AlertDialogs.Callback?): Boolean {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.data_loss_dialog_title)
            .setMessage(DataLossMessages.message())
            .setPositiveButton(R.string.activity_taxi_company_select_button, listener)
            .setNegativeButton(R.string.app_cancel, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
        // Constant false: callers can't learn the user's choice from this value, only from the
        // listener.
        return false
    }

    /**
     * Single OK button with no callback, and the dialog is cancelable, so the caller gets no
     * notice of how it closes.
     */
    fun showActiveOrderError(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.account_delete_active_order_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showNoPermissionError(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.account_delete_no_permission_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Same layout as showEndAuthError101, with only the message resource differing.
     */
    fun showEndAuthError102(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.activity_end_auth_error_102)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * The OK click and the cancel listener both route to the same function, so the caller runs the
     * same code whichever way the dialog ends.
     */
    fun showNotRegisteredError(context: Context?, function: (() -> Unit)?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.activity_start_client_not_registered_error)
            .setPositiveButton(R.string.app_error_dialog_btn) { invokeOkAction(function) }
            .setCancelable(false)
            .setOnCancelListener { invokeDismissAction(function) }
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * The OK button carries no callback; the caller's listener is on the negative button only.
     */
    fun showCoderExpiredDialog(context: Context?, listener: AlertDialogs.Callback?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.auth_coder_expired_title)
            .setMessage(R.string.auth_coder_expired_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setNegativeButton(R.string.auth_coder_expired_positive, listener)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * useEmail becomes the listener's blackList flag, which decides whether support is reached by
     * e-mail or by phone.
     */
    fun showBlackListDialog(
        context: Context?,
        useEmail: Boolean,
        taxiCompanyProvider: TaxiCompanyRepository,
        info: VtmInfo?,
        listener: AlertDialogs.Callback?
    ) {
        // The cast is done once, because both the listener and supportFragmentManager need the
        // activity.
        val activity = context as AppCompatActivity
        // The listener gets a reference to this same dialog object, so onClose can dismiss it.
        CrewSelectionListeners().apply {
            // Built inside apply so the listener holds this same dialog instance and onClose
            // can dismiss it.
            this@apply.setListener(BlackListDialogListener(dialog = this@apply, blackList = useEmail, taxiCompanyProvider = taxiCompanyProvider, info = info, activity = activity, listener = listener))
            // Not cancelable, so the dialog is closed through onClose.
            setCancelable(false)
            // Shown under a fixed tag rather than a generated one, unlike the builder-based
            // dialogs.
            show(activity.supportFragmentManager, "BLACK_LIST_DIALOG_TAG")
        }
    }

    /**
     * The listener is on the only button, and setCancelable(false) is passed, so the caller's
     * callback is tied to that button.
     */
    fun showIncorrectLoginError(context: Context?, listener: AlertDialogs.Callback?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.auth_incorrect_login_pass_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, listener)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Unlike the other methods, context is non-null here, but it still must be an
     * AppCompatActivity.
     */
    fun showResetMailNotExistsError(context: Context, listener: AlertDialogs.Callback?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.auth_reset_mail_not_exists)
            .setPositiveButton(R.string.app_error_dialog_btn, listener)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Not cancelable and with no callback, so the OK button is the only exit this method sets up.
     */
    fun showMobileAppNotAllowedError(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.activity_start_mobile_app_not_allowed)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Cancelable, with a single OK button and no callback.
     */
    fun showResetForbiddenError(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.auth_reset_forbidden)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showEndAuthError101(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.activity_end_auth_error_101)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showResetPhoneNotExistsError(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.auth_reset_phone_not_exists)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Both listeners are set before show, so the dialog has them from the moment it appears.
     */
    fun showTooFrequentError(
        context: Context?,
        callback: TooFrequentErrorDialog.Callback?,
        clickListener: TooFrequentErrorDialog.Action?
    ) {
        val activity = context as AppCompatActivity
        // apply returns the dialog, but it is not kept, since the fragment manager now holds it.
        TooFrequentErrorDialog().apply {
            this.setClickListener(clickListener)
            this.setCallback(callback)
            this.show(activity.supportFragmentManager, "TOO_FREQUENT_ERROR_DIALOG_TAG")
        }
    }

    fun showAuthError5(context: Context?) {
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.activity_auth_error_5)
            .setPositiveButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * retryListener goes to the negative retry button and listener to the positive button; neither
     * button is shared.
     */
    fun showLoadAgreementsError(context: Context?, retryListener: AlertDialogs.Callback?, listener: AlertDialogs.Callback?) {
        // Two actionable buttons and not cancelable: retry goes through retryListener, and
        // acknowledgement goes through listener.
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.load_agreements_error)
            .setNegativeButton(R.string.chat_msg_send_error_repeat, retryListener)
            .setPositiveButton(R.string.app_error_dialog_btn, listener)
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Bridges the crew-selection dialog's events to the caller's callback and to company contact
     * actions, using the data captured in showBlackListDialog.
     */
    private class BlackListDialogListener(
        private val dialog: CrewSelectionListeners,
        private val blackList: Boolean,
        private val taxiCompanyProvider: TaxiCompanyRepository,
        private val info: VtmInfo?,
        private val activity: AppCompatActivity,
        private val listener: AlertDialogs.Callback?
    ) : CrewSelectionListeners.CrewSelectionListener {

        override fun onClose() {
            // Dismisses the very dialog instance that was passed in at construction.
            dialog.dismiss()
        }

        override fun onDismiss() {
            // The caller's onConfirm is tied to dismissal, not to a button; a null listener makes
            // this a no-op.
            listener?.onConfirm()
        }

        // Contacts the company by e-mail or, otherwise, by phone if one is known
        override fun onSupportRequested() {
            // With blackList true, the e-mail path runs and returns early, so phone dialing is
            // never tried in that case.
            if (blackList) {
                val companyEmail = taxiCompanyProvider.getCompanyEmail(info)
                UrlOpener.sendEmail(activity, "mailto:$companyEmail")
                return
            }
            // When the provider returns null for this info, nothing happens and no dialer opens.
            taxiCompanyProvider.getPhoneForDisplay(info)?.let { PhoneUtils.dial(activity, it) }
        }
    }
}
