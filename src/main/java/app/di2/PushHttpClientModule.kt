/*
 * Gets an OkHttpClient.Builder by delegating each call to the BaseHttpClientFactory held since
 * construction, and that factory decides the builder's setup.
 */
package app.di2

import okhttp3.OkHttpClient
import t9.BaseHttpClientFactory

class PushHttpClientModule(
        private val pushHttpClientCreator: BaseHttpClientFactory
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return pushHttpClientCreator.createHttpClient()
    }
}
