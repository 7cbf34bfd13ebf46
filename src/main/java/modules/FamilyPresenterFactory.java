package modules;

import app.di2.FamilyModule;
import com.zenrenix.taxophone.ui.family.FamilyView;

import dagger.internal.Preconditions;

/**
 * Hands out what FamilyModule.createFamilyRouter builds; nothing is cached, each call asks the module again.
 */
public final class FamilyPresenterFactory {
    private FamilyPresenterFactory() {
    }

    public static FamilyView provide(FamilyModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFamilyRouter());
    }
}
