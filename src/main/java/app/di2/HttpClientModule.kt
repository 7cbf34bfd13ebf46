/*
 * Gets an OkHttpClient.Builder by delegating each call to the BaseHttpClientFactory held since
 * construction.
 */
package app.di2

import t9.BaseHttpClientFactory
import okhttp3.OkHttpClient

class HttpClientModule(
        private val httpClientCreator: BaseHttpClientFactory
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return httpClientCreator.createHttpClient()
    }
}
