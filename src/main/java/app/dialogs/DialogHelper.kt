/*
 * Builds and shows the app's alert and picker dialogs for orders, crews and special-transport
 * work. Every public method casts its Context to DialogsActivity, either directly or through the
 * method it delegates to. Plain alerts go through AlertDialogs.AlertDialogBuilder with string
 * resources. Custom dialogs (date-time picker, road-event drawer, order aborted, order cancel,
 * attribute error, number question) are set up through setters and then shown on the activity's
 * supportFragmentManager under a fixed tag. Button clicks and dismissals are routed into small
 * private on*Confirmed or on*Dismissed helpers, each of which runs the caller's lambda only when
 * it is non-null. The object keeps no state, so its methods can be called in any order.
 */
package app.dialogs

import alerts.AlertDialogs
import android.content.Context
import app.dialogs2.AttrErrorDialog
import app.dialogs2.DateTimePickerDialog
import app.dialogs2.DrawerListeners
import app.dialogs2.OrderAbortedDialog
import app.dialogs2.OrderCancelErrorDialog
import attributes.AttributeItem
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.view.activities.base.DialogsActivity
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import java.util.Calendar
import questiondialog.NumberQuestionDialog

/**
 * Класс является хелпером для создания и отображения диалогов.
 */
object DialogHelper {

    /**
     * Shows the caller's already-resolved message under the shared error title. Only the positive
     * button is wired to onConfirm, through onErrorMessageConfirmed. No dismiss listener is
     * attached, unlike the crew and order error builders, so closing the dialog any other way is
     * not wired to the callback here.
     */
    fun showErrorMessage(context: Context?, message: String, onConfirm: (() -> Unit)? = null) {
        // The cast throws when context is null or is not a DialogsActivity, so callers must pass
        // the hosting activity rather than an application context; the same precondition holds for
        // every method below.
        val activity = (context as DialogsActivity)

        // The builder is configured in full before show, and the tag comes from generateTag()
        // rather than a fixed string.
        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(message)
            .setPositiveButton(R.string.app_error_dialog_btn, { onErrorMessageConfirmed(onConfirm) })
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * A second name for showErrorMessage: both show the same dialog with the same button-only
     * callback wiring.
     */
    fun showErrorDialog(context: Context?, message: String, onConfirm: (() -> Unit)? = null) {
        showErrorMessage(context, message, onConfirm)
    }

    /** Server error code 104: the client may not do this; the current order is dropped after it. */
    fun showErrorCode104Dialog(context: Context?, onConfirm: (() -> Unit)? = null) {
        // getString runs on the cast activity before showErrorMessage repeats the cast, so a
        // non-activity context already fails at this line.
        showErrorMessage(context, (context as DialogsActivity).getString(R.string.error_code_104_msg), onConfirm)
    }

    /** Server error code 106: the order is not found on the server. */
    fun showErrorCode106Dialog(context: Context?, onConfirm: (() -> Unit)? = null) {
        // Delegates to showOrderNotFoundError, so onConfirm is wired to both the OK button and the
        // dismiss listener there, not to the button alone as in the 104 and 196 dialogs.
        showOrderNotFoundError(context, onConfirm)
    }

    /** Server error code 196: the work cannot be started yet. */
    fun showErrorCode196Dialog(context: Context?, onConfirm: (() -> Unit)? = null) {
        // Same shape as the 104 variant: the resource text is resolved here and shown through
        // showErrorMessage.
        showErrorMessage(context, (context as DialogsActivity).getString(R.string.error_code_196_msg), onConfirm)
    }

    /**
     * Opens the date-and-time picker preset to initialCalendar; the chosen value is delivered
     * through the listener, not returned from this method.
     */
    fun showDateTimePicker(
        context: Context?,
        initialCalendar: Calendar,
        listener: DateTimePickerDialog.DateTimePickerListener
    ) {
        val activity = (context as DialogsActivity)
        val dateTimePickerDialog = DateTimePickerDialog()

        // Calendar, mode and listener are all set before show, so the dialog has them in place
        // when it appears on screen.
        dateTimePickerDialog.setInitialCalendar(initialCalendar)
        // DATE_TIME is always passed here, so the showDatePickerDialog alias also opens in this
        // mode.
        dateTimePickerDialog.setMode(DateTimePickerDialog.DateTimeMode.DATE_TIME)
        dateTimePickerDialog.setListener(listener)
        // Shown under a fixed tag on the activity's fragment manager, with the activity itself
        // passed as the third argument.
        dateTimePickerDialog.show(activity.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG", activity)
    }

    /**
     * Opens the DrawerListeners dialog with the given listener and map position; a null position
     * is passed through unchanged.
     */
    fun showRoadEventCreationDialog(
        context: Context?,
        listener: DrawerListeners.DrawerListener,
        position: MapGeoPosition?
    ) {
        val activity = (context as DialogsActivity)
        val dialog: DrawerListeners = DrawerListeners()

        // Follows the same set-then-show order as the other fragment-based dialogs in this object.
        dialog.setListener(listener)
        dialog.setPosition(position)
        dialog.show(activity.supportFragmentManager, "ROAD_EVENT_CREATION_DIALOG_TAG", activity)
    }

    /**
     * The OK button and the dismiss listener both lead to onConfirm, through
     * onCrewBusyErrorConfirmed and onCrewBusyErrorDismissed, so the caller's lambda is reachable
     * from either a tap or a dismissal.
     */
    fun showCrewBusyErrorDialog(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_busy_error)
            .setPositiveButton(R.string.app_error_dialog_btn, { onCrewBusyErrorConfirmed(onConfirm) })
            .setOnDismissListener { onCrewBusyErrorDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Uses the same message as showCrewBusyErrorDialog but with the app_ok label and its own
     * helper pair. onConfirm has no default value here, so callers must pass it explicitly, even
     * as null.
     */
    fun showCrewBusyDialog(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_busy_error)
            .setPositiveButton(R.string.app_ok, { onCrewBusyConfirmed(onConfirm) })
            .setOnDismissListener { onCrewBusyDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Uses the button-plus-dismiss wiring: both routes end in the same onConfirm through their own
     * helpers.
     */
    fun showCrewNotExistsError(context: Context?, onConfirm: (() -> Unit)? = null){
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_not_exists_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onCrewNotExistsConfirmed(onConfirm) })
            .setOnDismissListener { onCrewNotExistsDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Wired the same way as the crew-not-exists dialog; only the message resource and the helper
     * pair differ.
     */
    fun showCrewNotFoundError(context: Context?, onConfirm: (() -> Unit)? = null){
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_with_id_not_found_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onCrewNotFoundConfirmed(onConfirm) })
            .setOnDismissListener { onCrewNotFoundDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Only Yes runs onConfirm, via onCancelWorkConfirmed. No has a null handler and no dismiss
     * listener is set, so declining or cancelling leaves onConfirm unrun. Unlike the other alerts,
     * this one is shown under a fixed literal tag instead of one from generateTag().
     */
    fun showCancelWorkConfirmation(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.sp_transport_cancel_work_dialog_msg)
            .setMessage(R.string.available_crews_status_cancel_order_dialog_message)
            .setPositiveButton(R.string.app_yes, { onCancelWorkConfirmed(onConfirm) })
            .setNegativeButton(R.string.app_no, null)
            .setCancelable(true)
            .show("046a9434-2f5b-4978-bd9e-d614e76bea7f")
    }

    /**
     * Button-only wiring like showErrorMessage: with no dismiss listener, onConfirm is reached
     * only from the positive button.
     */
    fun showJaldaToNotAvailable(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.special_transport_not_available_dialog_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onJaldaToNotAvailableConfirmed(onConfirm) })
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showCannotChangeCrewError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.cannot_change_crwe_in_order_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onCannotChangeCrewConfirmed(onConfirm) })
            .setOnDismissListener { onCannotChangeCrewDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * The crew intersection, driver, car intersection and car unavailable dialogs share this
     * pattern: an app_ok button plus a dismiss listener, each with its own helper pair that
     * forwards to the same onConfirm.
     */
    fun showCrewIntersectionError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_intersection_error)
            .setPositiveButton(R.string.app_ok, { onCrewIntersectionConfirmed(onConfirm) })
            .setOnDismissListener { onCrewIntersectionDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showDriverUnavailableError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.driver_unavailable_error)
            .setPositiveButton(R.string.app_ok, { onDriverUnavailableConfirmed(onConfirm) })
            .setOnDismissListener { onDriverUnavailableDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showCarIntersectionError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.car_intersection_error)
            .setPositiveButton(R.string.app_ok, { onCarIntersectionConfirmed(onConfirm) })
            .setOnDismissListener { onCarIntersectionDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showCarUnavailableError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.car_unavailable_error)
            .setPositiveButton(R.string.app_ok, { onCarUnavailableConfirmed(onConfirm) })
            .setOnDismissListener { onCarUnavailableDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Configures OrderAbortedDialog with the abort reason text and a listener. The caller's
     * onAcknowledged runs from that listener, through onOrderAbortedAcknowledged.
     */
    fun showOrderAbortedDialog(context: Context?, abortReason: String, onAcknowledged: (() -> Unit)?) {
        val activity = (context as DialogsActivity)
        val dialog = OrderAbortedDialog()

        // The cancelable flag is set to false before show, so the setting is already in place when
        // the dialog appears.
        dialog.setCancelable(false)
        dialog.setReasonText(abortReason)
        dialog.setListener { onOrderAbortedAcknowledged(onAcknowledged) }
        dialog.show(activity.supportFragmentManager, "ORDER_ABORTED_DIALOG_TAG", activity)
    }

    /**
     * Uses the framework android.R.string.ok label and is built non-cancelable. Only the positive
     * button is wired to onConfirm, because no dismiss listener is attached.
     */
    fun showUpdateOrderError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.update_order_error_message)
            .setPositiveButton(android.R.string.ok, { onUpdateOrderErrorConfirmed(onConfirm) })
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * The lambda here is named onDismiss and is run from OrderCancelErrorDialog's listener;
     * showCannotCancelOrderDialog passes its onConfirm into this parameter.
     */
    fun showOrderCancelDialog(context: Context?, onDismiss: (() -> Unit)?) {
        val activity = (context as DialogsActivity)
        val dialog = OrderCancelErrorDialog()

        dialog.setCancelable(true)
        dialog.setListener { onOrderCancelDismissed(onDismiss) }
        dialog.show(activity.supportFragmentManager, "ORDER_CANCEL_DIALOG_TAG", activity)
    }

    /**
     * This is the target of both showErrorCode106Dialog and showWorkNotFoundError; the OK button
     * and dismissal both run onConfirm.
     */
    fun showOrderNotFoundError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.order_not_found_error)
            .setPositiveButton(R.string.app_ok, { onOrderNotFoundConfirmed(onConfirm) })
            .setOnDismissListener { onOrderNotFoundDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Shows a literal message string instead of a resource, and wires only the positive button to
     * onConfirm.
     */
    fun showFatalOrderStateError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage("Fatal error. Incorrect order state!!!")
            .setPositiveButton(R.string.app_error_dialog_btn, { onFatalOrderStateConfirmed(onConfirm) })
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Confirmation before work starts: only the positive button runs onConfirm. The No button has
     * a null handler, and cancelling is not wired to the callback.
     */
    fun showStartWorkConfirmation(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.sp_transpoort_date_time_title)
            .setMessage(R.string.sp_transport_start_work_dialog_msg)
            .setPositiveButton(R.string.sp_transport_start_work_dialog_btn_msg, { onStartWorkConfirmed(onConfirm) })
            .setNegativeButton(R.string.app_no, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showCrewUnavailableError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.crew_is_unavailable_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onCrewUnavailableConfirmed(onConfirm) })
            .setOnDismissListener { onCrewUnavailableDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Uses the alert title with button-only wiring, so closing the dialog without the button does
     * not reach onConfirm here.
     */
    fun showOrderCancelError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.order_cancel_error_dialog_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onOrderCancelErrorConfirmed(onConfirm) })
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Sets up AttrErrorDialog. The message is applied only when errorMessage is neither null nor
     * empty, so for null or "" setMessage is skipped entirely. showAction and isCompanyMode are
     * passed straight through.
     */
    fun showAttributeValueError(
        context: Context?,
        errorMessage: String?,
        showAction: Boolean,
        isCompanyMode: Boolean,
        listener: AttrErrorDialog.Listener?
    ) {
        val activity = (context as DialogsActivity)
        val dialog = AttrErrorDialog()
        if (!errorMessage.isNullOrEmpty()) {
            dialog.setMessage(errorMessage)
        }
        dialog.setShowAction(showAction)
        dialog.setCompanyMode(isCompanyMode)
        dialog.setListener(listener)
        // Made non-cancelable before show. The listener may be null and is handed over as is.
        dialog.setCancelable(false)
        dialog.show(activity.supportFragmentManager, "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG", activity)
    }

    fun showGlobalOrderEditError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.global_order_edit_error)
            .setPositiveButton(R.string.app_ok, { onGlobalOrderEditConfirmed(onConfirm) })
            .setOnDismissListener { onGlobalOrderEditDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showAnotherCrewAssignedError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.another_crew_assigned_to_order_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onAnotherCrewConfirmed(onConfirm) })
            .setOnDismissListener { onAnotherCrewDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * onConfirm has no default here, unlike several similar crew errors, so callers must pass it
     * explicitly.
     */
    fun showClientNoSpRightsError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.client_have_not_sp_rights_error)
            .setPositiveButton(R.string.app_ok, { onClientNoSpRightsConfirmed(onConfirm) })
            .setOnDismissListener { onClientNoSpRightsDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showOrderEditNoRightsError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.order_edit_no_rights_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onOrderEditNoRightsConfirmed(onConfirm) })
            .setOnDismissListener { onOrderEditNoRightsDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Built non-cancelable with the framework OK label; showWorkFinishedDialog also reaches this
     * method.
     */
    fun showSpTransportFinished(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.sp_transport_state_finish)
            .setPositiveButton(android.R.string.ok, { onSpTransportFinishedConfirmed(onConfirm) })
            .setCancelable(false)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showOrderStateEditError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.order_state_edit_error)
            .setPositiveButton(R.string.app_ok, { onOrderStateEditErrorConfirmed(onConfirm) })
            .setOnDismissListener { onOrderStateEditErrorDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showSetCrewRequestError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.sp_transport_set_crew_request_error)
            .setPositiveButton(R.string.app_ok, { onSetCrewRequestErrorConfirmed(onConfirm) })
            .setOnDismissListener { onSetCrewRequestErrorDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * The two create-order dialogs differ only in their message resource; each routes both OK and
     * dismissal to onConfirm.
     */
    fun showCreateOrderDataError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.available_crews_status_create_order_data_error_message)
            .setPositiveButton(R.string.app_ok, { onCreateOrderDataErrorConfirmed(onConfirm) })
            .setOnDismissListener { onCreateOrderDataErrorDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showCreateOrderError(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.available_crews_status_create_order_error_message)
            .setPositiveButton(R.string.app_ok, { onCreateOrderErrorConfirmed(onConfirm) })
            .setOnDismissListener { onCreateOrderErrorDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * This is the target of showFinishOrderDialog. Only the positive button runs onConfirm, and No
     * has a null handler.
     */
    fun showFinishWorkConfirmation(context: Context?, onConfirm: (() -> Unit)?) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.sp_transport_finish_work_dialog_title)
            .setMessage(R.string.sp_transport_finish_work_dialog_msg)
            .setPositiveButton(R.string.finish_order_error_btn_msg, { onFinishWorkConfirmed(onConfirm) })
            .setNegativeButton(R.string.app_no, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Asks for a work duration. precalcWorkDuration arrives in seconds and is turned into minutes
     * before the question item is built, and the listener is handed to the dialog unchanged.
     */
    fun showNumberQuestion(context: Context?, precalcWorkDuration: Int, listener: NumberQuestionDialog.Listener?) {
        val activity = (context as DialogsActivity)
        val dialog = NumberQuestionDialog()
        // A local var is used so that the conversion below does not reassign the parameter.
        var duration = precalcWorkDuration
        dialog.minAsZero = true

        // seconds to minutes
        if (duration > 0) duration /= 60

        // duration now holds minutes from integer division, which truncates: 150 s becomes 2 and
        // 59 s becomes 0. Values of 0 or below skip the division and pass through unchanged, so
        // -30 stays -30.
        dialog.question = buildWorkDurationAttribute(context, duration)
        dialog.listener = listener
        // position is always 0 here, as it is in showNumberDialog.
        dialog.position = 0
        dialog.show(activity.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG", activity)
    }

    /**
     * The no-reservation and not-special-order dialogs use the same button-plus-dismiss wiring as
     * the crew errors.
     */
    fun showNoReservationError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.has_not_reservation_error)
            .setPositiveButton(R.string.app_ok, { onNoReservationConfirmed(onConfirm) })
            .setOnDismissListener { onNoReservationDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showNotSpecialOrderError(context: Context?, onConfirm: (() -> Unit)? = null) {
        val activity = (context as DialogsActivity)

        AlertDialogs.AlertDialogBuilder(activity)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.that_in_not_special_order_error_msg)
            .setPositiveButton(R.string.app_error_dialog_btn, { onNotSpecialOrderConfirmed(onConfirm) })
            .setOnDismissListener { onNotSpecialOrderDismissed(onConfirm) }
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Wraps a numeric Requirement in an AttributeItem. The value type is NUM, the current value is
     * i widened to Long, with zero fraction digits, an increment of 1.0 and a minimum of 0.0; with
     * i = 2 the item holds 2 under whole-number settings. The name uses safe calls, but the only
     * caller has already cast context, so context is non-null when it gets here.
     */
    private fun buildWorkDurationAttribute(context: Context?, i: Int): AttributeItem {
        val requirement = Requirement()
        requirement.setName(context?.resources?.getString(R.string.special_transport_request_work_duration))
        val value = Requirement.Value()
        value.setValueType(Requirement.ValueType.NUM)
        value.setCurrentValue(i.toLong())
        value.setTypeNumFracLen(0)
        value.setTypeNumIncrement(1.0)
        value.setTypeNumMinValue(0.0)
        requirement.setValue(value)
        // The first argument is null and the type is ATTRIBUTE_NUM, matching the item built inline
        // in showNumberDialog.
        return AttributeItem(null, requirement, AttributeItem.AttributeType.ATTRIBUTE_NUM)
    }

    /**
     * Each helper from here on only runs the caller's lambda when it is non-null, so a null
     * callback turns the click or dismissal into a no-op. Each dialog has its own helper, so
     * changing the behaviour for one dialog means editing only that dialog's helper.
     */
    private fun onFatalOrderStateConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onJaldaToNotAvailableConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onUpdateOrderErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onOrderCancelErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCarUnavailableConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    /**
     * Dismiss helpers receive the same lambda as their confirm helpers, because each builder
     * passes onConfirm into both.
     */
    private fun onCarUnavailableDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onDriverUnavailableDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCarIntersectionConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCarIntersectionDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onNoReservationConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onNoReservationDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onNotSpecialOrderConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onNotSpecialOrderDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onOrderEditNoRightsConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onOrderEditNoRightsDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onGlobalOrderEditConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onGlobalOrderEditDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onOrderNotFoundConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onOrderNotFoundDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCreateOrderDataErrorDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCreateOrderDataErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCreateOrderErrorDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCreateOrderErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    /**
     * This helper is reached from OrderAbortedDialog's listener rather than from an alert button.
     */
    private fun onOrderAbortedAcknowledged(onAcknowledged: (() -> Unit)?) {
        onAcknowledged?.invoke()
    }

    private fun onOrderStateEditErrorDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCannotChangeCrewDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onClientNoSpRightsDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onAnotherCrewDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onFinishWorkConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    /**
     * It is paired with onSetCrewRequestErrorConfirmed, and both forward to the same onConfirm.
     */
    private fun onSetCrewRequestErrorDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onSetCrewRequestErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onDriverUnavailableConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onStartWorkConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewUnavailableConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewUnavailableDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCrewNotExistsDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCrewNotFoundConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewNotFoundDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onSpTransportFinishedConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onAnotherCrewConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onClientNoSpRightsConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCancelWorkConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCannotChangeCrewConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewIntersectionConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewIntersectionDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCrewBusyDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCrewBusyConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onOrderStateEditErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewBusyErrorDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    private fun onCrewBusyErrorConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    private fun onCrewNotExistsConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    /**
     * Run from OrderCancelErrorDialog's listener, so the onConfirm given to
     * showCannotCancelOrderDialog ends up here.
     */
    private fun onOrderCancelDismissed(onDismiss: (() -> Unit)?) {
        onDismiss?.invoke()
    }

    /**
     * Shared by showErrorMessage and therefore by everything routed through it, including
     * showStringError, showError, showErrorDialog and the 104 and 196 dialogs.
     */
    private fun onErrorMessageConfirmed(onConfirm: (() -> Unit)?) {
        onConfirm?.invoke()
    }

    // Errors and confirmations of the special-transport state screen.
    fun showAuthorizationError(context: Context?, onConfirm: (() -> Unit)? = null) = showErrorCode104Dialog(context, onConfirm)

    /**
     * Shows the same dialog as showErrorCode106Dialog, because both end in showOrderNotFoundError.
     */
    fun showWorkNotFoundError(context: Context?, onConfirm: (() -> Unit)? = null) = showOrderNotFoundError(context, onConfirm)

    /**
     * Reaches showCrewBusyErrorDialog, not showCrewBusyDialog; the two differ in button label and
     * helper pair.
     */
    fun showCrewBusyError(context: Context?, onConfirm: (() -> Unit)? = null) = showCrewBusyErrorDialog(context, onConfirm)

    /**
     * The message is shown exactly as given, with no resource lookup.
     */
    fun showError(context: Context?, message: String, onConfirm: (() -> Unit)? = null) = showErrorMessage(context, message, onConfirm)

    /**
     * Each bundle_* alias resolves its resource through showStringError, so it gets only button
     * wiring and no dismiss listener.
     */
    fun showOrderExistsError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_order_exists_error, onConfirm)

    fun showStateLimitError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_state_limit_error, onConfirm)

    fun showRepeatLimitError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_repeat_limit_error, onConfirm)

    fun showClientBannedError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_client_banned_error, onConfirm)

    fun showCrewOfflineError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_crew_offline_error, onConfirm)

    fun showDriverNotFoundError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_driver_not_found_error, onConfirm)

    fun showOrderFinishedError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_order_finished_error, onConfirm)

    fun showCarNotFoundError(context: Context?, onConfirm: (() -> Unit)? = null) = showStringError(context, R.string.bundle_car_not_found_error, onConfirm)

    /**
     * Forwards to showSpTransportFinished, which is built non-cancelable.
     */
    fun showWorkFinishedDialog(context: Context?, onConfirm: (() -> Unit)?) = showSpTransportFinished(context, onConfirm)

    /**
     * The caller's onConfirm becomes OrderCancelErrorDialog's onDismiss callback, so it runs when
     * that dialog's listener fires, not from an alert button.
     */
    fun showCannotCancelOrderDialog(context: Context?, onConfirm: (() -> Unit)?) = showOrderCancelDialog(context, onConfirm)

    /**
     * Forwards to showFinishWorkConfirmation, where declining leaves onConfirm unrun.
     */
    fun showFinishOrderDialog(context: Context?, onConfirm: (() -> Unit)?) = showFinishWorkConfirmation(context, onConfirm)

    /**
     * Opens the picker in DATE_TIME mode, the only mode showDateTimePicker sets.
     */
    fun showDatePickerDialog(context: Context?, initialCalendar: Calendar, listener: DateTimePickerDialog.DateTimePickerListener) =
        showDateTimePicker(context, initialCalendar, listener)

    /**
     * Uses the same message resource as showCancelWorkConfirmation but a different title and a
     * generated tag; only Yes runs onConfirm.
     */
    fun showCancelOrderDialog(context: Context?, onConfirm: (() -> Unit)?) =
        showQuestion(context, R.string.bundle_cancel_order_dialog_title, R.string.available_crews_status_cancel_order_dialog_message, onConfirm)

    /**
     * A yes/no prompt through showQuestion using the confirm-crew title and message resources.
     */
    fun showConfirmDialog(context: Context?, onConfirm: (() -> Unit)?) =
        showQuestion(context, R.string.bundle_confirm_crew_dialog_title, R.string.bundle_confirm_crew_dialog_msg, onConfirm)

    /** Asks for the passengers count; the listener gets the number picked (0 or more). */
    fun showNumberDialog(context: Context?, count: Int, listener: NumberQuestionDialog.Listener?) {
        // Builds the same numeric Requirement shape as buildWorkDurationAttribute, but inline.
        // count is used as is, with no seconds-to-minutes step, so a count of 3 gives a current
        // value of 3.
        val activity = (context as DialogsActivity)
        val requirement = Requirement()
        // The name is resolved from the cast activity directly, not through the safe-call path
        // used in buildWorkDurationAttribute.
        requirement.setName(activity.getString(R.string.bundle_passengers_count_question))
        val value = Requirement.Value()
        value.setValueType(Requirement.ValueType.NUM)
        value.setCurrentValue(count.toLong())
        value.setTypeNumFracLen(0)
        value.setTypeNumIncrement(1.0)
        value.setTypeNumMinValue(0.0)
        requirement.setValue(value)
        val dialog = NumberQuestionDialog()
        dialog.minAsZero = true
        dialog.question = AttributeItem(null, requirement, AttributeItem.AttributeType.ATTRIBUTE_NUM)
        dialog.listener = listener
        // Uses the same tag as showNumberQuestion, so both number dialogs register as
        // NUMBER_QUESTION_DIALOG_TAG on the fragment manager.
        dialog.position = 0
        dialog.show(activity.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG", activity)
    }

    /**
     * Resolves messageId through the activity and hands the text to showErrorMessage, so these
     * errors share its title, button and button-only callback.
     */
    private fun showStringError(context: Context?, messageId: Int, onConfirm: (() -> Unit)?) {
        showErrorMessage(context, (context as DialogsActivity).getString(messageId), onConfirm)
    }

    /**
     * Generic yes/no question. onConfirm runs directly from the Yes handler without a named
     * helper. No has a null handler and no dismiss listener is set, so declining or cancelling is
     * not wired to onConfirm.
     */
    private fun showQuestion(context: Context?, titleId: Int, messageId: Int, onConfirm: (() -> Unit)?) {
        // The cast is done inline in the builder call and carries the same DialogsActivity
        // requirement as the other methods.
        AlertDialogs.AlertDialogBuilder(context as DialogsActivity)
            .setTitle(titleId)
            .setMessage(messageId)
            .setPositiveButton(R.string.app_yes, { onConfirm?.invoke() })
            .setNegativeButton(R.string.app_no, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }
}
