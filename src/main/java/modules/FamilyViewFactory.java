package modules;

import app.di2.FamilyModule;
import com.zenrenix.taxophone.ui.family.FamilyMemberView;

import dagger.internal.Preconditions;

/**
 * Hands out what FamilyModule.createFamilyRepository builds; nothing is cached, each call asks the module again.
 */
public final class FamilyViewFactory {
    private FamilyViewFactory() {
    }

    public static FamilyMemberView provide(FamilyModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFamilyRepository());
    }
}
