/*
 * Supplies a PaymentGateService from the PaymentModule it was given. Every get call passes through
 * the static providePaymentGateService and asks the module once more.
 */
package modules;

import app.di2.PaymentModule;
import com.zenrenix.taxophone.api.payment.PaymentGateService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the PaymentGateService held by PaymentModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class PaymentGateServiceFactory implements Factory<PaymentGateService> {
    private final PaymentModule module;

    public PaymentGateServiceFactory(PaymentModule module) {
        this.module = module;
    }

    @Override
    public PaymentGateService get() {
        return providePaymentGateService(module);
    }

    public static PaymentGateServiceFactory create(PaymentModule module) {
        return new PaymentGateServiceFactory(module);
    }

    public static PaymentGateService providePaymentGateService(PaymentModule instance) {
        // A null return from the module throws NullPointerException here, so callers of get never
        // receive null.
        return Preconditions.checkNotNullFromProvides(instance.providePaymentGateService());
    }
}
