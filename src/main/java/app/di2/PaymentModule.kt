/*
 * Returns the PaymentGateService supplied at construction, and each call shares that one instance.
 */
package app.di2

import com.zenrenix.taxophone.api.payment.PaymentGateService

class PaymentModule(private val paymentService : PaymentGateService) {

    fun providePaymentGateService() : PaymentGateService {
        return paymentService
    }
}
