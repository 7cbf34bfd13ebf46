package com.zenrenix.taxophone.ui.photo_viewer;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.photo.PhotoView;
import app.backpress.BaseView;
import app.backpress.Callback;
import app.analytics.Analytics;

/**
 * View contract for showing a single photo by URL under a top bar.
 */
public interface PhotoViewerView extends BaseView {

    interface Callbacks {
        /**
         * Reports each visibility change to the holder of Callbacks.
         */
        void onVisibilityChanged(boolean isVisible);
    }

    void setCallbacks(Callbacks callbacks);

    Callbacks getCallbacks();

    void setViewObject(PhotoView view);

    /** Loads the photo into the view object. */
    void load();

    /** Frees the loaded image when the screen goes away. */
    void clearImage();

    void showPhoto(String photoUrl);

    Analytics getPresenter();

    void setupTopBar(TopBarView topBar, Callback callback);

    /** Fills the presenter's injected fields from the application's component. */
    void injectDependencies();

}
