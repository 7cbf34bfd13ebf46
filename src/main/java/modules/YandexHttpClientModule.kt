package modules

import t9.BaseHttpClientFactory
import okhttp3.OkHttpClient

/**
 * Nothing is cached here; every call asks the Yandex creator for a builder.
 */
class YandexHttpClientModule(
        private val httpClientCreator: BaseHttpClientFactory
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return httpClientCreator.createHttpClient()
    }
}
