/*
 * Feeds the component a TaxophoneApiService from TaxophoneApiModule, while TaxophoneServiceFactory
 * supplies the same type from TaxophoneModule instead.
 */
package modules;

import app.di2.TaxophoneApiModule;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TaxophoneApiService held by TaxophoneApiModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class TaxophoneApiServiceFactory implements Factory<TaxophoneApiService> {
    private final TaxophoneApiModule module;

    public TaxophoneApiServiceFactory(TaxophoneApiModule module) {
        this.module = module;
    }

    @Override
    public TaxophoneApiService get() {
        // Every call reaches the module anew, through the same static method other code can call
        // directly.
        return provideTaxophoneApiService(module);
    }

    public static TaxophoneApiServiceFactory create(TaxophoneApiModule module) {
        return new TaxophoneApiServiceFactory(module);
    }

    public static TaxophoneApiService provideTaxophoneApiService(TaxophoneApiModule instance) {
        // A null from the module surfaces as a NullPointerException at this point.
        return Preconditions.checkNotNullFromProvides(instance.provideTaxophoneApiService());
    }
}
