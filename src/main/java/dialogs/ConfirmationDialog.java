/*
 * Builds a two-button alert with a fixed title and the message set beforehand; setListener and
 * setMessage must be called before the dialog is created, as onCreateDialog reads both fields
 * then.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

/** Asks the client to confirm an action; the listener hears yes or no. */
public class ConfirmationDialog extends BaseDialogFragment {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Both fields live only in memory, so a dialog recreated by the system has no message and no
     * listener.
     */
    private Listener listener;
    private String message;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    // With no listener either button only closes the dialog.
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.app_no, (d, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
    }
}
