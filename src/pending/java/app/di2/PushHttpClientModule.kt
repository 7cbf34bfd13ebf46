package app.di2

import okhttp3.OkHttpClient
import pushclient.PushHttpClientCreator

/**
 * Nothing is cached here; every call asks the push creator for a builder.
 */
class PushHttpClientModule(
        private val pushHttpClientCreator: PushHttpClientCreator
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return pushHttpClientCreator.createOkHttpClientBuilder()
    }
}
