/*
 * Builds the favorites screen's presenter and view on the context passed in, a new object per
 * call; FavoriteDependencyFactory and FavoriteViewFactory hand them out.
 */
package module

import android.content.Context
import app.favorite.inject.FavoriteAddressView
import com.zenrenix.taxophone.ui.favorite.FavoritePresenter
import com.zenrenix.taxophone.ui.favorite.FavoriteView

class FavoriteActivityModule(private val context: Context) {

    /**
     * The presenter is returned typed as FavoriteView.
     */
    fun createFavoriteRouter() : FavoriteView {
        return FavoritePresenter(context)
    }

    /**
     * The return type is FavoriteAddressView, built as the app.favorite.inject view.
     */
    fun createFavoriteView() : FavoriteAddressView {
        return app.favorite.inject.FavoriteView(context)
    }
}
