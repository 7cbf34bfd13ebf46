package com.zenrenix.taxophone.provider.location_provider.internal;

import config.ConfigStore;

/**
 * The key of the Yandex locator (location by the mobile and Wi-Fi networks around), from the
 * operator's config ("yandex_locator_api_key"); empty when the operator has none.
 */
public final class YandexLocatorHelper {

    public static final String apiKey = readKey();

    private YandexLocatorHelper() {
    }

    private static String readKey() {
        String key = ConfigStore.getInstance().getString("yandex_locator_api_key");
        return key != null ? key : "";
    }
}
