package com.zenrenix.taxophone.provider.cached_parameters_repository.model;

/**
 * Data the app keeps between starts (crew types, customization, company data ...), with a mark of
 * where the held copy stands: fresh from the network, or a stored copy checked as still current.
 * A copy with no mark has not been checked and is not used.
 */
public abstract class CacheableData {

    public enum CacheDataType {
        NETWORK_VALID,
        CACHE_CHECKED
    }

    private transient CacheDataType cacheType;

    public CacheDataType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheDataType cacheType) {
        this.cacheType = cacheType;
    }

    /** True for data that came from the network or whose stored copy was checked. */
    public static boolean isCachedDataValid(CacheableData data) {
        return data != null && data.getCacheType() != null;
    }
}
