/*
 * Builds a FamilyInjector that sets a FamilyActivity's presenter and view from a FamilyModule. The
 * builder must receive the module before build(), and each inject call asks both factories again.
 */
package app.di;

import com.zenrenix.taxophone.ui.family.FamilyActivity;
import dagger.internal.Preconditions;
import family.FamilyActivityBinder;
import app.di2.FamilyModule;
import modules.FamilyPresenterFactory;
import modules.FamilyViewFactory;

public abstract class FamilyActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class FamilyActivityComponentImpl implements FamilyInjector {
        private final FamilyActivityComponentImpl self = this;
        private final FamilyModule module;

        private FamilyActivityComponentImpl(FamilyModule familyModule) {
            this.module = familyModule;
        }

        private FamilyActivity injectFamilyActivity(FamilyActivity familyActivity) {
            // The presenter goes in first, then the view, both from the same module instance held
            // since build().
            FamilyActivityBinder.setPresenter(familyActivity, FamilyPresenterFactory.provide(this.module));
            FamilyActivityBinder.setView(familyActivity, FamilyViewFactory.provide(this.module));
            return familyActivity;
        }

        @Override
        public void inject(FamilyActivity familyActivity) {
            injectFamilyActivity(familyActivity);
        }
    }

    public static final class Builder {
        private FamilyModule module;

        private Builder() {
        }

        public FamilyInjector build() {
            // Throws when familyModule was never called. The new injector keeps the module held at
            // this moment.
            Preconditions.checkBuilderRequirement(this.module, FamilyModule.class);
            return new FamilyActivityComponentImpl(this.module);
        }

        public Builder familyModule(FamilyModule familyModule) {
            // Null is rejected here, and a repeat call replaces the module.
            this.module = (FamilyModule) Preconditions.checkNotNull(familyModule);
            return this;
        }
    }
}
