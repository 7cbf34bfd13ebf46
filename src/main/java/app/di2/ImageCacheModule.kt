/*
 * Returns the ImageCache supplied at construction, the same instance on each call.
 */
package app.di2

import imagecache.ImageCache

class ImageCacheModule(private val imageCache : ImageCache) {

    fun provideImageCache() : ImageCache {
        return imageCache
    }
}
