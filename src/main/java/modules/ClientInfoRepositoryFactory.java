/*
 * Supplies a ClientInfoRepository taken from a LocationInterceptor. get forwards to the static
 * provideClientsRepository, which calls the interceptor's method of the same name, so nothing is
 * stored between calls.
 */
package modules;

import app.di2.LocationInterceptor;
import app.client.ClientInfoRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ClientInfoRepository held by LocationInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class ClientInfoRepositoryFactory implements Factory<ClientInfoRepository> {
    private final LocationInterceptor module;

    public ClientInfoRepositoryFactory(LocationInterceptor module) {
        this.module = module;
    }

    @Override
    public ClientInfoRepository get() {
        return provideClientsRepository(module);
    }

    public static ClientInfoRepositoryFactory create(LocationInterceptor module) {
        return new ClientInfoRepositoryFactory(module);
    }

    /**
     * Callers that hold no factory can use this static form directly. A null result from the
     * interceptor throws NullPointerException.
     */
    public static ClientInfoRepository provideClientsRepository(LocationInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideClientsRepository());
    }
}
