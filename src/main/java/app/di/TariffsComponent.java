package app.di;

import app.di2.TariffsModule;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import dagger.internal.Preconditions;

/**
 * Entry point for the TariffsActivity injector; the only path to a Builder is builder().
 */
public abstract class TariffsComponent implements TariffsActivityInjector {
    public static Builder builder() {
        return new Builder();
    }

    public void inject(TariffsActivity tariffsActivity) {
        injectMembers(tariffsActivity);
    }

    private static final class TariffsComponentImpl extends TariffsComponent {
        private final TariffsModule module;

        private TariffsComponentImpl(TariffsModule tariffsModule) {
            this.module = tariffsModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void injectMembers(TariffsActivity tariffsActivity) {
            tariffsActivity.presenter = module.createTariffsRouter();
            tariffsActivity.view = module.createTariffsView();
        }
    }

    public static final class Builder {
        private TariffsModule module;

        private Builder() {
        }

        public Builder module(TariffsModule tariffsModule) {
            this.module = Preconditions.checkNotNull(tariffsModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public TariffsComponent build() {
            Preconditions.checkBuilderRequirement(this.module, TariffsModule.class);
            return new TariffsComponentImpl(this.module);
        }
    }
}
