/*
 * Returns the PushApiService supplied at construction, and each call shares that instance.
 */
package app.di2

import com.zenrenix.taxophone.api.push.PushApiService

class PushModule(private val pushService : PushApiService) {

    fun providePushApiService() : PushApiService {
        return pushService
    }
}
