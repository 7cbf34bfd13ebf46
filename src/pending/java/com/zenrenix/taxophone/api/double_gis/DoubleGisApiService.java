package com.zenrenix.taxophone.api.double_gis;

/**
 * The 2GIS web API. The app builds and injects it but calls no endpoint of it yet.
 */
public interface DoubleGisApiService {
}
