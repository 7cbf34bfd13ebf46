package modules;

import app.di2.ImageCacheModule;
import imagecache.ImageCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ImageCache held by ImageCacheModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class ImageCacheFactory implements Factory<ImageCache> {
    private final ImageCacheModule module;

    public ImageCacheFactory(ImageCacheModule module) {
        this.module = module;
    }

    @Override
    public ImageCache get() {
        return provideImageCache(module);
    }

    public static ImageCacheFactory create(ImageCacheModule module) {
        return new ImageCacheFactory(module);
    }

    public static ImageCache provideImageCache(ImageCacheModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideImageCache());
    }
}
