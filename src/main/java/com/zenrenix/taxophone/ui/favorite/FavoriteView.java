/*
 * Declares the two-way contract for a favorite-address screen. The screen hands over a Callbacks
 * object and an attached FavoriteAddressView. The methods here let it start loading, toggle
 * sorting, show one favorite or an empty state, manage the keyboard and shortcuts, and read back
 * the edited details.
 */
package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import app.backpress.BaseView;
import app.analytics.Analytics;
import dialogs.BaseDialogFragment;
import app.favorite.inject.FavoriteAddressMode;
import app.favorite.inject.FavoriteAddressView;

public interface FavoriteView extends BaseView {

    /**
     * Calls back into the screen; only createEditIntent returns a value, an Intent built for the
     * given item id.
     */
    interface Callbacks {
        Intent createEditIntent(long id);
        void onItemSelected(BaseDialogFragment dialogFragment, String selectedItem);
        void call();
        void onSaved();
        void onBack();
        void onHideKeyboard(View root);
        void onShowKeyboard(View root);
    }

    boolean isEditMode();

    Analytics getPresenter();

    void setCallbacks(Callbacks callbacks);

    void showLoading();

    void setSortingEnabled(boolean enabled);

    void hideProgress();

    void finish();

    boolean isAddressValid();

    boolean isShortcutsSupported();

    void createShortcuts(ShortcutManager shortcutManager);

    void hideKeyboard();

    void showKeyboard();

    void onBackPressed();

    void refresh();

    void showFavorite(FavoriteAddressMode favoriteAddressMode);

    void showEmptyState();

    FavoriteAddressMode getFavoriteDetails();

    /** Takes the address view the screen placed in its container and fills it. */
    void attachView(FavoriteAddressView view);

    /** Drops the attached view and every running load. */
    void detachView();

}
