package app.di2

import rating.AppRatingManager

/**
 * Every call returns the same AppRatingManager passed in at construction.
 */
class SessionInterceptor(private val appRatingManager : AppRatingManager) {

    fun provideAppRatingManager() : AppRatingManager {
        return appRatingManager
    }
}
