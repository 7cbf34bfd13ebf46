package modules;

import com.zenrenix.taxophone.ui.favorite.FavoriteView;
import module.FavoriteActivityModule;

import dagger.internal.Preconditions;

/**
 * Hands out what FavoriteActivityModule.createFavoriteRouter builds; nothing is cached, each call asks the module again.
 */
public final class FavoriteDependencyFactory {
    private FavoriteDependencyFactory() {
    }

    public static FavoriteView provide(FavoriteActivityModule module) {
        return Preconditions.checkNotNullFromProvides(module.createFavoriteRouter());
    }
}
