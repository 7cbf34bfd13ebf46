package app.di2

import app.client.ClientsRepository

/**
 * Every call returns the same ClientsRepository passed in at construction.
 */
class LocationInterceptor(private val clientsRepository : ClientsRepository) {

    fun provideClientsRepository() : ClientsRepository {
        return clientsRepository
    }
}
