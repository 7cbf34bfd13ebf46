package app.di2

import app.polls.PollsRepository

/**
 * Every call returns the same PollsRepository passed in at construction.
 */
class TripInterceptor(private val pollsRepository : PollsRepository) {

    fun providePollsRepository() : PollsRepository {
        return pollsRepository
    }
}
