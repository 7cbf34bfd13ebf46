package dialogs

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import alerts.AlertDialogs
import com.zenrenix.taxophone.R
import events.StartEvents

/**
 * The dialog the server may require before a start of the sign-in: it tells that a code is about
 * to be sent to the phone and starts only once the user agrees.
 */
object AuthDialogs {

    fun show(context: Context?, onConfirm: () -> Unit, type: StartEvents.AuthStartType) {
        val title = when (type) {
            StartEvents.AuthStartType.START_AUTH -> R.string.activity_auth_title_auth
        }
        AlertDialogs.AlertDialogBuilder(context as AppCompatActivity)
            .setTitle(title)
            .setMessage(R.string.auth_start_dialog_msg)
            .setPositiveButton(R.string.button_next) { onConfirm() }
            .setNegativeButton(R.string.app_cancel, null)
            .setCancelable(true)
            .show(AlertDialogs.AlertDialogBuilder.generateTag())
    }
}
