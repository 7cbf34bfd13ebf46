package modules;

import app.di2.PhotoViewerModule;
import app.photo.PhotoView;

import dagger.internal.Preconditions;

/**
 * Hands out what PhotoViewerModule.createPhotoRepository builds; nothing is cached, each call asks the module again.
 */
public final class PhotoViewerViewFactory {
    private PhotoViewerViewFactory() {
    }

    public static PhotoView provide(PhotoViewerModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPhotoRepository());
    }
}
