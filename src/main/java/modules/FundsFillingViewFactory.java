package modules;

import app.di2.FundsFillingModule;
import app.solrevio.FundsFillingView2;

import dagger.internal.Preconditions;

/**
 * Hands out what FundsFillingModule.createFundsFillingView builds; nothing is cached, each call asks the module again.
 */
public final class FundsFillingViewFactory {
    private FundsFillingViewFactory() {
    }

    public static FundsFillingView2 provide(FundsFillingModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFundsFillingView());
    }
}
