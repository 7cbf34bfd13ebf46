/*
 * Returns the GuidesState given at construction, and every call shares that instance.
 */
package app.di2

import guides.GuidesState

class GuidesStateModule(private val guidesState : GuidesState) {

    fun provideGuidesState() : GuidesState {
        return guidesState
    }
}
