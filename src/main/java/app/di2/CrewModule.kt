/*
 * Returns the CrewRepository given at construction, and each call yields that same instance.
 */
package app.di2

import crews.CrewRepository

class CrewModule(private val crewRepository : CrewRepository) {

    fun provideCrewRepository() : CrewRepository {
        return crewRepository
    }
}
