package app.di2

import doublegisclient.DoubleGisHttpClientCreator
import okhttp3.OkHttpClient

/**
 * Nothing is cached here; every call asks the 2GIS creator for a builder.
 */
class DoubleGisHttpClientModule(
        private val httpClientCreator: DoubleGisHttpClientCreator
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return httpClientCreator.createOkHttpClientBuilder()
    }
}
