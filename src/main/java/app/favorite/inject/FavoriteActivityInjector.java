/*
 * Static setters that write a FavoriteActivity's fields directly. injectPresenter stores a
 * FavoriteView in presenter, and injectView stores a FavoriteAddressView in view, with no checks.
 */
package app.favorite.inject;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteView;

public abstract class FavoriteActivityInjector {

    public static void injectPresenter(FavoriteActivity favoriteActivity, FavoriteView favoriteView){

        favoriteActivity.presenter = favoriteView;
    }

    public static void injectView(FavoriteActivity favoriteActivity, FavoriteAddressView view){

        favoriteActivity.view = view;
    }
}
