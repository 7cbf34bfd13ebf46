/*
 * Stores the given presenter and view straight into the account deletion activity's fields. Each
 * call replaces the earlier value, and null is stored as given.
 */
package accountdelete;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import com.zenrenix.taxophone.ui.account_delete.AccountDeletePresenter;

public abstract class AccountDeleteInjector {
    public static void injectStateHandler(AccountDeleteActivity activity, AccountDeletePresenter presenter) { activity.presenter = presenter; }

    public static void injectView(AccountDeleteActivity activity, AccountDeleteView view) { activity.view = view; }
}
