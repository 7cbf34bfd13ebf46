package modules;

import app.favorite.inject.FavoriteAddressView;
import module.FavoriteActivityModule;

import dagger.internal.Preconditions;

/**
 * Hands out what FavoriteActivityModule.createFavoriteView builds; nothing is cached, each call asks the module again.
 */
public final class FavoriteViewFactory {
    private FavoriteViewFactory() {
    }

    public static FavoriteAddressView provide(FavoriteActivityModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFavoriteView());
    }
}
