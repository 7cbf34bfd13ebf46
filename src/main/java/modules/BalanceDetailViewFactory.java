package modules;

import app.di2.BalanceDetailModule;
import ui.bindings.FamilyChipsView;

import dagger.internal.Preconditions;

/**
 * Hands out what BalanceDetailModule.createBalanceRepository builds; nothing is cached, each call asks the module again.
 */
public final class BalanceDetailViewFactory {
    private BalanceDetailViewFactory() {
    }

    public static FamilyChipsView provide(BalanceDetailModule module) {
        return Preconditions.checkNotNullFromProvides(module.createBalanceRepository());
    }
}
