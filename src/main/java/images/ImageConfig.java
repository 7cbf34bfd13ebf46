package images;

import config.ConfigStore;

/** How large (MB) the images kept in the cache may be: the operator's "max_image_size_mb", else 10. */
public final class ImageConfig {

    private static final int DEFAULT_MAX_MB = 10;

    private ImageConfig() {
    }

    public static int getMaxImageSizeMb() {
        int max = ConfigStore.getInstance().getInt("max_image_size_mb");
        return max > 0 ? max : DEFAULT_MAX_MB;
    }
}
