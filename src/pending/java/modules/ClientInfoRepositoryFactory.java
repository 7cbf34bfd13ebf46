package modules;

import app.di2.LocationInterceptor;
import app.client.ClientsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ClientsRepository held by LocationInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class ClientInfoRepositoryFactory implements Factory<ClientsRepository> {
    private final LocationInterceptor module;

    public ClientInfoRepositoryFactory(LocationInterceptor module) {
        this.module = module;
    }

    @Override
    public ClientsRepository get() {
        return provideClientsRepository(module);
    }

    public static ClientInfoRepositoryFactory create(LocationInterceptor module) {
        return new ClientInfoRepositoryFactory(module);
    }

    public static ClientsRepository provideClientsRepository(LocationInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideClientsRepository());
    }
}
