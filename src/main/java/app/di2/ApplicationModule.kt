/*
 * Keeps the ApplicationProvider passed to its constructor and returns that same instance from each
 * provide call.
 */
package app.di2

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider

class ApplicationModule(private val applicationProvider : ApplicationProvider) {

    fun provideApplicationProvider() : ApplicationProvider {
        return applicationProvider
    }
}
