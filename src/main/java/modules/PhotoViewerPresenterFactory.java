package modules;

import app.di2.PhotoViewerModule;
import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerView;

import dagger.internal.Preconditions;

/**
 * Hands out what PhotoViewerModule.createPhotoViewerRouter builds; nothing is cached, each call asks the module again.
 */
public final class PhotoViewerPresenterFactory {
    private PhotoViewerPresenterFactory() {
    }

    public static PhotoViewerView provide(PhotoViewerModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPhotoViewerRouter());
    }
}
