package family;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.family.FamilyMemberView;
import com.zenrenix.taxophone.ui.family.FamilyView;

/**
 * Sets the presenter and view that FamilyActivity's component built; each call replaces the earlier value.
 */
public abstract class FamilyActivityBinder {
    public static void setPresenter(FamilyActivity familyActivity, FamilyView presenter) {
        familyActivity.presenter = presenter;
    }

    public static void setView(FamilyActivity familyActivity, FamilyMemberView view) {
        familyActivity.view = view;
    }
}
