package app.di2

import okhttp3.OkHttpClient
import push.api.PushClientFactory

/**
 * Nothing is cached here; every call asks the push client factory for a new builder.
 */
class BottomPanelView(
        private val clientFactory: PushClientFactory
) {
    fun provideHttpClientBuilder() : OkHttpClient.Builder {
        return clientFactory.createHttpClient()
    }
}
