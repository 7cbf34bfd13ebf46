/*
 * Contract that DialogComponent builds; injectMembers sets a GeoApiFactory's HTTP client.
 */
package app.di;

import geoapi.GeoApiFactory;

public interface DialogInjector {
    void injectMembers(GeoApiFactory geoApiFactory);
}
