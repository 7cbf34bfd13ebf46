package geoapi;

import geoservice.TMGeoApiFactory;

/**
 * The geocoder API factory under the name DialogComponent injects: the TM geoservice factory.
 */
public class GeoApiFactory extends TMGeoApiFactory {
}
