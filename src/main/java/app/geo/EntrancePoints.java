package app.geo;

import config.ConfigStore;

/**
 * Настройки точек входа.
 * Значения читаются из ConfigStore.
 */
public abstract class EntrancePoints {

    /**
     * @return включено ли использование точек входа (ключ "use_entrance_points")
     */
    public static boolean useEntrancePoints() {
        return ConfigStore.getInstance().getBoolean("use_entrance_points");
    }

    /**
     * @return радиус точек входа (ключ "entrance_point_radius")
     */
    public static int getEntrancePointRadius() {
        // The configured value is returned as is, including a negative one.
        // FeatureFlags.getSearchRadius clamps it at zero.
        return ConfigStore.getInstance().getInt("entrance_point_radius");
    }
}
