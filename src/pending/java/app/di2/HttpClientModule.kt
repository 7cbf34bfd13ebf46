package app.di2

import httpclient.HttpClientCreator
import okhttp3.OkHttpClient

/**
 * Nothing is cached here; every call asks the creator again for a builder.
 */
class HttpClientModule(
        private val httpClientCreator: HttpClientCreator
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return httpClientCreator.createOkHttpClientBuilder()
    }
}
