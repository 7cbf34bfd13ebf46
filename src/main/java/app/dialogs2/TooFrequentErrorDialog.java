package app.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import dialogs.BaseDialogFragment;

/**
 * Told when the server refuses a start (of the sign-in or of the password reset) because it was
 * asked too often. The title names the refused start; closing the dialog reports to the callback.
 */
public class TooFrequentErrorDialog extends BaseDialogFragment {

    /** The start that the server refused. */
    public enum Action {
        START_AUTH,
        START_RESET
    }

    /** Told once the dialog is closed, by its button or by cancelling it. */
    public interface Callback {
        void onClose();
    }

    private Callback callback;
    private Action clickListener;

    public TooFrequentErrorDialog() {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** The start the button's user tried: picks the dialog's title. */
    public void setClickListener(Action action) {
        this.clickListener = action;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = clickListener == Action.START_RESET
                ? R.string.activity_auth_title_pass_reset
                : R.string.activity_auth_title_auth;
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(R.string.activity_end_auth_error_102)
                .setPositiveButton(R.string.app_error_dialog_btn, (dialog, which) -> dismissAllowingStateLoss())
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onClose();
            callback = null;
        }
    }
}
