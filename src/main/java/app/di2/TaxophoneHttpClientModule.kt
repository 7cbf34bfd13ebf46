/*
 * Passes each builder request to the BaseHttpClientFactory given at construction, and that factory
 * decides how the builder is set up.
 */
package app.di2

import okhttp3.OkHttpClient
import t9.BaseHttpClientFactory

class TaxophoneHttpClientModule(
        private val taxophoneHttpClientCreator: BaseHttpClientFactory
) {
    public fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return taxophoneHttpClientCreator.createHttpClient()
    }
}
