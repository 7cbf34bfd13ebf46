/*
 * Holds a message set before showing and, in onCreateDialog, builds a buttonless AlertDialog with
 * a horizontal row of a spinner and that text. It can be shown through the inherited show or
 * through showAllowingStateLoss, which commits its own add transaction.
 */
package app.dialogs2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;

import dialogs.BaseDialogFragment;

/** A spinner with a message, shown while a long request runs. */
public class ProgressDialogFragment extends BaseDialogFragment {

    private String message;

    /**
     * The text is read only when the dialog is built, so calling this after showing does not
     * change the message on screen.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Shows the dialog even after the activity saved its state (the dialog is then not restored). */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        // Adds the fragment with commitAllowingStateLoss, so showing it after the state was saved
        // does not throw.
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // The content gets twice the small margin on every side, and the message gets the same gap
        // on its left to keep it apart from the spinner.
        content.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        content.addView(new ProgressBar(requireContext()));
        TextView messageView = new TextView(requireContext());
        messageView.setPadding(padding * 2, 0, 0, 0);
        messageView.setText(message);
        content.addView(messageView);
        return new AlertDialog.Builder(requireContext()).setView(content).create();
    }
}
