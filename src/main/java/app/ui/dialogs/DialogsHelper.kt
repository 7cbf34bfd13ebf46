package app.ui.dialogs

import alerts.AlertDialogs
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.DialogHelper
import app.dialogs2.AttributeListDialog
import app.dialogs2.DrawerListeners
import app.dialogs2.DateTimePickerDialog
import attributes.AttributeItem
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import java.util.Calendar
import questiondialog.CommentDialog
import questiondialog.TextAttributeDialog
import questiondialog.NumberQuestionDialog

//Класс реализующий создание остальных диалогов приложения
object DialogsHelper {

    fun showDateTimePicker(
        context: Context?,
        type: DateTimePickerDialog.DateTimeMode,
        allowPastDates: Boolean,
        requirementDate: Calendar,
        listener: DateTimePickerDialog.DateTimePickerListener
    ) {
        // Every helper here casts context to AppCompatActivity. A null context, or one of any
        // other type, makes the cast throw before any dialog is built.
        val activity = context as AppCompatActivity
        DateTimePickerDialog().apply {
            setMode(type)
            // Neither limit is kept from these two lines: past dates follow allowPastDates below.
            setMinDateLimited(false)
            setMaxDateLimited(false)
            setCancelable(true)
            setInitialCalendar(requirementDate)
            setMinDateLimited(!allowPastDates)
            setListener(listener)
        }.show(activity.supportFragmentManager, "DATE_TIME_PICKER_DIALOG_TAG")
    }

    fun showCancelDialog(
        context: Context?,
        listener: AlertDialogs.Callback
    ) {
        val activity = context as AppCompatActivity
        val alertBuilder = AlertDialogs.AlertDialogBuilder(activity)
        alertBuilder.run {
            setTitle(R.string.dialog_alert_title)
            setMessage(R.string.poll_cancel_dialog_msg)
            // Only Yes reaches the listener. No has a null listener and does nothing more.
            setPositiveButton(R.string.app_yes, listener)
            setNegativeButton(R.string.app_no, null)
            // The dialog is not cancelable, so the user must choose one of the two buttons.
            setCancelable(false)
        }
        // Alert dialogs are shown through the activity given to the builder, under a fresh tag. The
        // activity goes only to the builder.
        alertBuilder.show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    fun showAttributeList(
        context: Context?,
        selected: Requirement,
        listener: AttributeListDialog.AttributeListListener,
    ) {
        val activity = context as AppCompatActivity
        AttributeListDialog().apply {
            setRequirement(selected)
            setListener(listener)
        }.show(activity.supportFragmentManager, "ATTRIBUTE_LIST_DIALOG_TAG")
    }

    /**
     * Числовой диалог аттрибута.
     * @param context контекст родительского активити
     * @param question объект аттрибут на основе которого реализуется диалог
     * @param position позиция аттрибута
     * @param listener реализация интерфейса [NumberQuestionDialog.Listener], обработка разультата диалога.
     */
    fun showNumberQuestion(
        context: Context?,
        question: AttributeItem,
        position: Int,
        listener: NumberQuestionDialog.Listener
    ) {
        val activity = context as AppCompatActivity
        NumberQuestionDialog().apply {
            this.question = question //Записываем аттрибут
            this.listener = listener //Наблюдатель за результатом диалога
            this.position = position //Позиция аттрибута
        }.show(activity.supportFragmentManager, "NUMBER_QUESTION_DIALOG_TAG")
    }

    fun showTimeoutDialog(
        context: Context?,
        listener: AlertDialogs.Callback
    ) {
        val activity = context as AppCompatActivity
        val alertBuilder = AlertDialogs.AlertDialogBuilder(activity)
        alertBuilder.run {
            setTitle(R.string.dialog_alert_title)
            setMessage(R.string.poll_timeout_dialog_msg)
            // There is a single button and the dialog is not cancelable, so the user can leave it
            // only through this listener.
            setPositiveButton(R.string.app_error_dialog_btn, listener)
            setCancelable(false)
        }
        alertBuilder.show(AlertDialogs.AlertDialogBuilder.generateTag())
    }

    /**
     * Свой кастомный диалог.
     *
     * @param context контекст родительского активити
     * @param question объект аттрибут на основе которого реализуется диалог
     * @param position позиция аттрибута
     * @param listener реализация интерфейса [TextAttributeDialog.Listener], обработка разультата диалога.
     */
    fun showTextAttrComment(
        context: Context?,
        question: AttributeItem,
        position: Int,
        listener: TextAttributeDialog.Listener
    ) {
        val activity = context as AppCompatActivity
        TextAttributeDialog().apply {
            setQuestion(question)
            setListener(listener)
            setPosition(position)
        }.show(activity.supportFragmentManager, "TEXT_ATTR_COMMENT_DIALOG_TAG")
    }

    /**
     * Свой кастомный диалог.
     *
     * @param context контекст родительского активити
     * @param question объект аттрибут на основе которого реализуется диалог
     * @param position позиция аттрибута
     * @param listener реализация интерфейса [CommentDialog.Listener], обработка разультата диалога.
     */
    fun showVariantComment(
        context: Context?,
        question: AttributeItem,
        position: Int,
        listener: CommentDialog.Listener
    ) {
        // Shows a CommentDialog instance configured with the attribute, its position and the
        // listener.
        val activity = context as AppCompatActivity
        CommentDialog().apply {
            setQuestion(question)
            setListener(listener)
            setPosition(position)
        }.show(activity.supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
    }

    // The special transport screens show these through the dialogs of DialogHelper.
    fun showErrorCode104Dialog(context: Context?) = DialogHelper.showErrorCode104Dialog(context)

    fun showErrorCode106Dialog(context: Context?) = DialogHelper.showErrorCode106Dialog(context)

    fun showErrorCode196Dialog(context: Context?) = DialogHelper.showErrorCode196Dialog(context)

    fun showErrorDialog(context: Context?, message: String, onConfirm: (() -> Unit)? = null) =
        DialogHelper.showErrorMessage(context, message, onConfirm)

    fun showOrderAbortedDialog(context: Context?, abortReason: String, onAcknowledged: (() -> Unit)?) =
        DialogHelper.showOrderAbortedDialog(context, abortReason, onAcknowledged)

    fun showOrderFinishedDialog(context: Context?, onConfirm: (() -> Unit)?) =
        DialogHelper.showSpTransportFinished(context, onConfirm)

    fun showOrderNotFoundDialog(context: Context?, onConfirm: (() -> Unit)?) =
        DialogHelper.showOrderNotFoundError(context, onConfirm)

    fun showRoadEventDialog(context: Context?, listener: DrawerListeners.DrawerListener, position: MapGeoPosition?) =
        DialogHelper.showRoadEventCreationDialog(context, listener, position)

}
