/*
 * The destination index is stored before showing and passed back unchanged when the client says
 * yes; saying no only closes the dialog and tells nobody.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

/** Asks whether to remove a destination from the route; confirming reports its index. */
public class MessageDialog extends BaseDialogFragment {

    public interface ConfirmListener {
        void onDestinationRemoveConfirmed(int addressIndex);
    }

    private ConfirmListener listener;
    /**
     * -1 marks that no index was set; it is handed to the listener as it stands if setPosition was
     * never called.
     */
    private int position = -1;

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /** The index of the destination to remove. */
    public void setPosition(int position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.remove_destination_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    if (listener != null) {
                        // The index is read at the moment of the tap, so a setPosition call made
                        // while the dialog is open changes what is reported.
                        listener.onDestinationRemoveConfirmed(position);
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .create();
    }
}
