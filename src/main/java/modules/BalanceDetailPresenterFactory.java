package modules;

import app.di2.BalanceDetailModule;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouter;

import dagger.internal.Preconditions;

/**
 * Hands out what BalanceDetailModule.createBalanceDetailRouter builds; nothing is cached, each call asks the module again.
 */
public final class BalanceDetailPresenterFactory {
    private BalanceDetailPresenterFactory() {
    }

    public static BalanceDetailRouter provide(BalanceDetailModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBalanceDetailRouter());
    }
}
