package app.di2

import okhttp3.OkHttpClient
import taxophoneclient.TaxophoneHttpClientCreator

/**
 * Nothing is cached here; every call asks the Taxophone creator for a builder.
 */
class TaxophoneHttpClientModule(
        private val taxophoneHttpClientCreator: TaxophoneHttpClientCreator
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return taxophoneHttpClientCreator.createOkHttpClientBuilder()
    }
}
