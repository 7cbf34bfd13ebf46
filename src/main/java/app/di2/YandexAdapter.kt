package app.di2

import com.zenrenix.taxophone.api.yandex.YandexApiService

/**
 * Every call returns the same YandexApiService passed in at construction.
 */
class YandexAdapter(private val yandexService : YandexApiService) {

    fun provideYandexApiService() : YandexApiService {
        return yandexService
    }
}
