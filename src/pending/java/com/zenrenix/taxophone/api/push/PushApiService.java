package com.zenrenix.taxophone.api.push;

/**
 * The push server's API. The app builds and injects it but calls no endpoint of it yet.
 */
public interface PushApiService {
}
