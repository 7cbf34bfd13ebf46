/*
 * Supplies a DoubleGisApiService built by DoubleGisModule, through either the instance get or the
 * static provideDoubleGisApiService. The factory keeps no result of its own.
 */
package modules;

import app.di2.DoubleGisModule;
import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the DoubleGisApiService held by DoubleGisModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class DoubleGisApiServiceFactory implements Factory<DoubleGisApiService> {
    private final DoubleGisModule module;

    public DoubleGisApiServiceFactory(DoubleGisModule module) {
        this.module = module;
    }

    @Override
    public DoubleGisApiService get() {
        return provideDoubleGisApiService(module);
    }

    /**
     * The static create only wraps the constructor, so the module must already exist before the
     * factory is made.
     */
    public static DoubleGisApiServiceFactory create(DoubleGisModule module) {
        return new DoubleGisApiServiceFactory(module);
    }

    public static DoubleGisApiService provideDoubleGisApiService(DoubleGisModule instance) {
        // A null from the module throws here.
        return Preconditions.checkNotNullFromProvides(instance.provideDoubleGisApiService());
    }
}
