/*
 * Returns the PaymentManager given at construction, the same instance on every call.
 */
package app.di2

import app.payments.PaymentManager

class PaymentManagerModule(private val paymentManager : PaymentManager) {

    fun providePaymentManager() : PaymentManager {
        return paymentManager
    }
}
