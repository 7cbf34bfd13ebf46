/*
 * Returns the RequirementsManager given at construction, and every call yields that same instance.
 */
package app.di2

import requirements.RequirementsManager

class RequirementsModule(private val requirementsManager : RequirementsManager) {

    fun provideRequirementsManager() : RequirementsManager {
        return requirementsManager
    }
}
