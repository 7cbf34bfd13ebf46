package geoapi;

import app.di.DialogComponent;
import app.network.HttpClientCreator;
import geoservice.TMGeoApiFactory;
import modules.GeoHttpClientModule;

/**
 * The geocoder API factory under the name DialogComponent injects: the TM geoservice factory,
 * given its client by DialogComponent when it is made.
 */
public class GeoApiFactory extends TMGeoApiFactory {

    public GeoApiFactory() {
        DialogComponent.builder()
                .setModule(new GeoHttpClientModule(new HttpClientCreator("GEOSERVICE_API")))
                .build()
                .injectMembers(this);
    }
}
