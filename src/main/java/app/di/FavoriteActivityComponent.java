/*
 * Builds a FavoriteInjector that hands a FavoriteActivity a presenter and a view made from a
 * FavoriteActivityModule. The impl implements app.di.FavoriteInjector but writes the fields
 * through the static helpers of app.favorite.inject.FavoriteActivityInjector. The module must be
 * set first, then build() called, and every injection calls both factories again.
 */
package app.di;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import dagger.internal.Preconditions;
import app.favorite.inject.FavoriteActivityInjector;
import modules.FavoriteDependencyFactory;
import module.FavoriteActivityModule;
import modules.FavoriteViewFactory;

public abstract class FavoriteActivityComponent {
    public static Builder builder() {
        return new Builder();
    }

    private static final class FavoriteActivityComponentImpl implements FavoriteInjector {
        private final FavoriteActivityComponentImpl self = this;
        private final FavoriteActivityModule module;

        private FavoriteActivityComponentImpl(FavoriteActivityModule favoriteModule) {
            this.module = favoriteModule;
        }

        private FavoriteActivity injectFavoriteActivity(FavoriteActivity favoriteActivity) {
            // The presenter value comes from FavoriteDependencyFactory, not from a factory named
            // for presenters. Both factories use the one held module.
            FavoriteActivityInjector.injectPresenter(favoriteActivity, FavoriteDependencyFactory.provide(this.module));
            FavoriteActivityInjector.injectView(favoriteActivity, FavoriteViewFactory.provide(this.module));
            return favoriteActivity;
        }

        @Override
        public void inject(FavoriteActivity favoriteActivity) {
            injectFavoriteActivity(favoriteActivity);
        }
    }

    public static final class Builder {
        private FavoriteActivityModule module;

        private Builder() {
        }

        public FavoriteInjector build() {
            // Throws if no module was set. Each call yields a separate injector that shares that
            // module.
            Preconditions.checkBuilderRequirement(this.module, FavoriteActivityModule.class);
            return new FavoriteActivityComponentImpl(this.module);
        }

        public Builder module(FavoriteActivityModule favoriteModule) {
            // Rejects null at once and returns the builder for chaining.
            this.module = (FavoriteActivityModule) Preconditions.checkNotNull(favoriteModule);
            return this;
        }
    }
}
