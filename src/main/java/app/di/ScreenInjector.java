/*
 * Contract that ScreenComponent builds; injectMembers sets a YandexApiFactory's HTTP client.
 */
package app.di;

import yandex.YandexApiFactory;

public interface ScreenInjector {
    void injectMembers(YandexApiFactory yandexApiFactory);
}
