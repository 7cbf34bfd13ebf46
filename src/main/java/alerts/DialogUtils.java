package alerts;

import androidx.fragment.app.FragmentManager;

import dialogs.BaseDialogFragment;

/** Closing of dialogs shown under a known tag. */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        BaseDialogFragment.dismissByTag(fragmentManager, tag);
    }
}
