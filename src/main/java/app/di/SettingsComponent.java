package app.di;

import app.di2.SettingsModule;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import dagger.internal.Preconditions;

/**
 * Entry point for the SettingsActivity injector; the only path to a Builder is builder().
 */
public abstract class SettingsComponent implements SettingsActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(SettingsActivity settingsActivity) {
        injectMembers(settingsActivity);
    }

    private static final class SettingsComponentImpl extends SettingsComponent {
        private final SettingsModule module;

        private SettingsComponentImpl(SettingsModule settingsModule) {
            this.module = settingsModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(SettingsActivity settingsActivity) {
            settingsActivity.presenter = module.createSettingsRouter();
            settingsActivity.view = module.createSettingsView();
        }
    }

    public static final class Builder {
        private SettingsModule module;

        private Builder() {
        }

        public Builder settingsModule(SettingsModule settingsModule) {
            this.module = Preconditions.checkNotNull(settingsModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public SettingsComponent build() {
            Preconditions.checkBuilderRequirement(this.module, SettingsModule.class);
            return new SettingsComponentImpl(this.module);
        }
    }
}
