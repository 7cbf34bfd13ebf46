package app.di2

import app.client.ClientInfoRepository

/**
 * Every call returns the same ClientInfoRepository passed in at construction.
 */
class LocationInterceptor(private val clientsRepository : ClientInfoRepository) {

    fun provideClientsRepository() : ClientInfoRepository {
        return clientsRepository
    }
}
