/*
 * Builds notification router and repository objects from one shared Context, and each call
 * constructs a new instance, so two calls give two separate objects.
 */
package app.di2

import android.content.Context
import notifications.NotificationsRepository
import notifications.NotificationsRepositoryImpl
import notifications.NotificationsRouter
import notifications.NotificationsRouterImpl

class NotificationsModule(private val context: Context) {

    fun createNotificationsRouter() : NotificationsRouter {
        return NotificationsRouterImpl(context)
    }

    fun createNotificationsRepository() : NotificationsRepository {
        return NotificationsRepositoryImpl(context)
    }
}
