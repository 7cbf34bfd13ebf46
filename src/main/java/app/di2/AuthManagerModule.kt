/*
 * Returns the AuthManager supplied at construction, so repeated calls share one instance.
 */
package app.di2

import app.auth.AuthManager

class AuthManagerModule(private val authManager : AuthManager) {

    fun provideAuthManager() : AuthManager {
        return authManager
    }
}
