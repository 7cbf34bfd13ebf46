/*
 * Gives the component TaxophoneApiService objects taken from TaxophoneModule, the same type
 * TaxophoneApiServiceFactory takes from TaxophoneApiModule.
 */
package modules;

import app.di2.TaxophoneModule;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TaxophoneApiService held by TaxophoneModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class TaxophoneServiceFactory implements Factory<TaxophoneApiService> {
    /**
     * The only field; set once in the constructor and never replaced.
     */
    private final TaxophoneModule module;

    public TaxophoneServiceFactory(TaxophoneModule module) {
        this.module = module;
    }

    @Override
    public TaxophoneApiService get() {
        // Not cached here; each call runs the module method again.
        return provideTaxophoneApiService(module);
    }

    public static TaxophoneServiceFactory create(TaxophoneModule module) {
        return new TaxophoneServiceFactory(module);
    }

    public static TaxophoneApiService provideTaxophoneApiService(TaxophoneModule instance) {
        // Throws a NullPointerException when TaxophoneModule returns null.
        return Preconditions.checkNotNullFromProvides(instance.provideTaxophoneApiService());
    }
}
