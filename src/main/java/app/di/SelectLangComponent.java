package app.di;

import app.di2.SelectLangModule;
import com.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter;
import dagger.internal.Preconditions;

/**
 * Entry point for the SelectLangActivity injector; the only path to a Builder is builder().
 */
public abstract class SelectLangComponent {
    public static Builder builder() {
        return new Builder();
    }

    public abstract void inject(SelectLangActivity selectLangActivity);

    private static final class SelectLangComponentImpl extends SelectLangComponent {
        private final SelectLangModule module;

        private SelectLangComponentImpl(SelectLangModule selectLangModule) {
            this.module = selectLangModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void inject(SelectLangActivity selectLangActivity) {
            selectLangActivity.presenter = (SelectLangPresenter) module.createSelectLangRouter();
            selectLangActivity.view = module.createLanguageRepository();
        }
    }

    public static final class Builder {
        private SelectLangModule module;

        private Builder() {
        }

        public Builder selectLangModule(SelectLangModule selectLangModule) {
            this.module = Preconditions.checkNotNull(selectLangModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public SelectLangComponent build() {
            Preconditions.checkBuilderRequirement(this.module, SelectLangModule.class);
            return new SelectLangComponentImpl(this.module);
        }
    }
}
