package app.crew.settings;

import config.ConfigStore;

/**
 * Each getter reads ConfigStore on every call, so a changed setting is seen on the next call
 * without caching here.
 */
public abstract class CrewSettings {
  /**
   * Возвращает интервал обновления координат автомобилей на главном экране.
   *
   * @return интервал обновления координат автомобилей в миллисекундах, не меньше 0.
   */
  public static long getUpdateIntervalMillis() {
    // The setting is in seconds and is multiplied as a long, so large values cannot overflow int.
    // For example, 5 gives 5000 ms, and a negative value becomes 0.
    return Math.max(ConfigStore.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1000L, 0L);
  }

  /**
   * Возвращает настройку типов автомобилей, которые показываются на карте.
   *
   * @return идентификатор фильтрации отображения автомобилей на карте.
   */
  public static int getCrewClassFilter() {
    return ConfigStore.getInstance().getInt("crew_class_filter");
  }

  /**
   * Возвращает настройку радиуса показа экипажей на карте.
   *
   * @return радиус показа экипажей, не меньше 0
   */
  public static double getCrewDisplayRadius() {
    // Negative radii clamp to 0.0. A NaN setting passes through unchanged because Math.max returns
    // NaN.
    return Math.max(ConfigStore.getInstance().getDouble("crew_display_radius"), 0.0);
  }

  /**
   * Возвращает настройку состояний экипажей, которые показываются на карте.
   *
   * @return идентификатор фильтрации отображения экипажей на карте.
   */
  public static int getCrewStateFilter() {
    return ConfigStore.getInstance().getInt("crew_state_filter");
  }

  /**
   * Максимальное количество экипажей на карте.
   */
  public static int getMaxDriverMap() {
    // A negative limit becomes 0.
    return Math.max(ConfigStore.getInstance().getInt("max_driver_map"), 0);
  }

  /**
   * Возвращает настройку возможности добавления водителей в черный список
   *
   * @return настройка возможности добавления водителей в черный список
   */
  public static boolean isAddDriversToBlacklistAllowed() {
    return ConfigStore.getInstance().getBoolean("allow_add_drivers_to_blacklist");
  }

  /**
   * Возвращает настройку возможности добавления водителей в избранное
   *
   * @return настройка возможности добавления водителей в избранное
   */
  public static boolean isAddDriversToFavoritesAllowed() {
    return ConfigStore.getInstance().getBoolean("allow_add_drivers_to_favorites");
  }

  /**
   * Возвращает настройку возможности выбора экипажа
   *
   * @return настройка возможности выбора экипажа
   */
  public static boolean isChooseCrewAllowed() {
    return ConfigStore.getInstance().getBoolean("allow_choose_crew");
  }

  public static boolean isCarPhotoAllowed() {
    return ConfigStore.getInstance().getBoolean("car_photo_allowed");
  }

  public static boolean isDriverPhotoAllowed() {
    return ConfigStore.getInstance().getBoolean("driver_photo_allowed");
  }

  /**
   * Возвращает настройку сворачивания списка авто
   *
   * @return настройка сворачивания списка авто
   */
  public static boolean isCollapseVehicleList() {
    return ConfigStore.getInstance().getBoolean("collapse_vehicle_list");
  }

  public static boolean isHideCrewsOnAutosearchScreen() {
    return ConfigStore.getInstance().getBoolean("hide_crews_on_autosearch_screen");
  }

  /**
   * Настройка показа автомобилей на экране выбора.
   *
   * @return показывать автомобили
   */
  public static boolean isShowCarsOnSelectionScreen() {
    return ConfigStore.getInstance().getBoolean("show_cars_on_selection_screen");
  }

  public static boolean isShowAllCrewsOnMainScreen() {
    return ConfigStore.getInstance().getBoolean("show_all_crews_on_main_screen");
  }

  public static boolean isShowDriversRating() {
    return ConfigStore.getInstance().getBoolean("show_drivers_rating");
  }
}
