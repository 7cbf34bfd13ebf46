/*
 * Builds profile router and repository objects from the stored Context, constructing a fresh
 * instance on each call, so none is shared between callers.
 */
package app.di2

import android.content.Context
import profile.ProfileRepository
import profile.ProfileRepositoryImpl
import profile.ProfileRouter
import profile.ProfileRouterImpl

class ProfileModule(private val context: Context) {

    fun createProfileRouter() : ProfileRouter {
        return ProfileRouterImpl(context)
    }

    fun createProfileRepository() : ProfileRepository {
        return ProfileRepositoryImpl(context)
    }
}
