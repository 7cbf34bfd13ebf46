/*
 * Wraps GeoserviceAdapter.provideTMGeoserviceApiService in Dagger's Factory interface so the
 * component can pull a TMGeoserviceApiService on demand.
 */
package modules;

import app.di2.GeoserviceAdapter;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TMGeoserviceApiService held by GeoserviceAdapter; the component wraps it in DoubleCheck so it is made once.
 */
public final class TMGeoserviceApiServiceFactory implements Factory<TMGeoserviceApiService> {
    /**
     * Stored once and reused by every get(); a null module is not checked here, so it fails only
     * when get() runs.
     */
    private final GeoserviceAdapter module;

    public TMGeoserviceApiServiceFactory(GeoserviceAdapter module) {
        this.module = module;
    }

    @Override
    public TMGeoserviceApiService get() {
        return provideTMGeoserviceApiService(module);
    }

    public static TMGeoserviceApiServiceFactory create(GeoserviceAdapter module) {
        return new TMGeoserviceApiServiceFactory(module);
    }

    public static TMGeoserviceApiService provideTMGeoserviceApiService(GeoserviceAdapter instance) {
        // Rejects a null result with a NullPointerException; otherwise returns the adapter's
        // object as is.
        return Preconditions.checkNotNullFromProvides(instance.provideTMGeoserviceApiService());
    }
}
