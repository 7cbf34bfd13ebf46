package app.di;

import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerActivity;

/**
 * Implemented by PhotoViewerActivityComponent; instances come only from its builder.
 */
public interface PhotoViewerInjector {
    void inject(PhotoViewerActivity photoViewerActivity);
}
