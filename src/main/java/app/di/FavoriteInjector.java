package app.di;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;

/**
 * Implemented by FavoriteActivityComponent; instances come only from its builder.
 */
public interface FavoriteInjector {
    void inject(FavoriteActivity favoriteActivity);
}
