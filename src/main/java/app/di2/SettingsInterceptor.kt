package app.di2

import app.order.OrderFacade

/**
 * Every call returns the same OrderFacade passed in at construction.
 */
class SettingsInterceptor(private val orderFacade : OrderFacade) {

    fun provideOrderFacade() : OrderFacade {
        return orderFacade
    }
}
