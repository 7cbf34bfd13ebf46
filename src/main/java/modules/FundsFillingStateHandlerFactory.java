package modules;

import app.di2.FundsFillingModule;
import com.zenrenix.taxophone.ui.solrevio.FundsFillingView;

import dagger.internal.Preconditions;

/**
 * Hands out what FundsFillingModule.createFundsFillingRouter builds; nothing is cached, each call asks the module again.
 */
public final class FundsFillingStateHandlerFactory {
    private FundsFillingStateHandlerFactory() {
    }

    public static FundsFillingView provide(FundsFillingModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFundsFillingRouter());
    }
}
