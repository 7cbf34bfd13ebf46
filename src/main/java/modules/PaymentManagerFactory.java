package modules;

import app.di2.PaymentManagerModule;
import app.payments.PaymentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the PaymentManager held by PaymentManagerModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class PaymentManagerFactory implements Factory<PaymentManager> {
    private final PaymentManagerModule module;

    public PaymentManagerFactory(PaymentManagerModule module) {
        this.module = module;
    }

    @Override
    public PaymentManager get() {
        return providePaymentManager(module);
    }

    public static PaymentManagerFactory create(PaymentManagerModule module) {
        return new PaymentManagerFactory(module);
    }

    public static PaymentManager providePaymentManager(PaymentManagerModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.providePaymentManager());
    }
}
