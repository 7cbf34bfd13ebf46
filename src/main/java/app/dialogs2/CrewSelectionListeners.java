package app.dialogs2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import dialogs.BaseDialogFragment;

/**
 * Tells a client whose account is in the company's black list that orders are unavailable. The
 * client can close it, confirm it, or contact the company.
 */
public class CrewSelectionListeners extends BaseDialogFragment {

    /** What the host does with each of the three answers. */
    public interface CrewSelectionListener {
        /** The close button. */
        void onClose();

        /** The confirm button. */
        void onDismiss();

        /** The contact button: reach the company by e-mail or phone. */
        void onSupportRequested();
    }

    /** The name the special transport screens use for a CrewSelectionListener. */
    public interface Listener extends CrewSelectionListener {
    }

    private CrewSelectionListener listener;

    public void setListener(CrewSelectionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.black_list_dialog_msg)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                })
                .setNegativeButton(R.string.validate_close, (d, which) -> {
                    if (listener != null) {
                        listener.onClose();
                    }
                })
                .setNeutralButton(R.string.black_list_dialog_contact, (d, which) -> {
                    if (listener != null) {
                        listener.onSupportRequested();
                    }
                })
                .create();
    }
}
