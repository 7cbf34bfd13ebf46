/*
 * Contract that BalanceDetailActivityComponent builds; injectMembers sets the activity's detail
 * presenter and view.
 */
package app.di;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public interface BalanceDetailActivityInjector {
    void injectMembers(BalanceDetailActivity balanceDetailActivity);
}
