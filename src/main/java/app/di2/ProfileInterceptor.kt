package app.di2

import app.melmeza.JaldaToOrderManager

/**
 * Every call returns the same JaldaToOrderManager passed in at construction.
 */
class ProfileInterceptor(private val jaldaToOrderManager : JaldaToOrderManager) {

    fun provideJaldaToOrderManager() : JaldaToOrderManager {
        return jaldaToOrderManager
    }
}
