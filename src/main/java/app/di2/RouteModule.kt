/*
 * Returns the RouteManager given at construction, the same instance on each call.
 */
package app.di2

import routes.RouteManager

class RouteModule(private val routeManager : RouteManager) {

    fun provideRouteManager() : RouteManager {
        return routeManager
    }
}
