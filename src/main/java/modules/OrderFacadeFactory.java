package modules;

import app.di2.SettingsInterceptor;
import app.order.OrderFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the OrderFacade held by SettingsInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class OrderFacadeFactory implements Factory<OrderFacade> {
    private final SettingsInterceptor module;

    public OrderFacadeFactory(SettingsInterceptor module) {
        this.module = module;
    }

    @Override
    public OrderFacade get() {
        return provideOrderFacade(module);
    }

    public static OrderFacadeFactory create(SettingsInterceptor module) {
        return new OrderFacadeFactory(module);
    }

    public static OrderFacade provideOrderFacade(SettingsInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideOrderFacade());
    }
}
