/*
 * Returns the CrewTypeRepository given at construction, and every call shares that one instance.
 */
package app.di2

import app.settings.CrewTypeRepository

class CrewTypeModule(private val crewTypeRepository : CrewTypeRepository) {

    fun provideCrewTypeRepository() : CrewTypeRepository {
        return crewTypeRepository
    }
}
