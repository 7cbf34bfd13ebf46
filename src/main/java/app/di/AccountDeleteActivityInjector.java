/*
 * Single-method contract that receives an AccountDeleteActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public interface AccountDeleteActivityInjector {
    void injectMembers(AccountDeleteActivity accountDeleteActivity);
}
