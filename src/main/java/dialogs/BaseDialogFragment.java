package dialogs;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: a DialogFragment that can be closed through the tag it was shown
 * under, by the dialog itself or by whoever holds the fragment manager.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Closes the dialog shown under the tag, if the manager holds one. Nothing happens when the
     * manager is null or no dialog stands under the tag.
     */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null || tag == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static void dismiss(FragmentManager fragmentManager, String tag) {
        dismissByTag(fragmentManager, tag);
    }

    /**
     * Shows the dialog under the tag unless the activity is going away or has already saved its
     * state, when a fragment transaction would be lost or refused.
     */
    public void show(FragmentManager fragmentManager, String tag, Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        show(fragmentManager, tag);
    }

    /**
     * Shows the dialog under the tag unless the manager has already saved its state, when the
     * transaction would be refused.
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        show(fragmentManager, tag);
    }

    public void showDialog(FragmentManager fragmentManager, String tag, Activity activity) {
        show(fragmentManager, tag, activity);
    }

    /** Closes the dialog standing under the tag in this dialog's own fragment manager. */
    protected void dismissByTag(String tag) {
        if (isAdded()) {
            dismissByTag(getParentFragmentManager(), tag);
        }
    }
}
