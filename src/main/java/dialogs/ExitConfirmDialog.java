/*
 * The confirm action is fixed at construction; the no-argument constructor is the one the fragment
 * framework uses when it recreates the dialog, which leaves the action null, and onCreateDialog
 * then closes it at once.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

/** Asks whether to close the app; confirming runs the action given. */
public class ExitConfirmDialog extends BaseDialogFragment {

    /**
     * The tag the dialog is shown under, so that dismissByTag can find and close it.
     */
    public static final String TAG = "EXIT_CONFIRM_DIALOG_TAG";

    private final Runnable onConfirm;

    public ExitConfirmDialog() {
        this(null);
    }

    public ExitConfirmDialog(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (onConfirm == null) {
            // Recreated by the system without its action: nothing to confirm.
            setShowsDialog(false);
            // With showing turned off, the plain dialog from super only satisfies the non-null
            // return and is not put on screen.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.exit_confirm_dialog_msg)
                .setPositiveButton(R.string.app_yes, (d, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .create();
    }
}
