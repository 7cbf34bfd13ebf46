package modules;

import app.di2.PushModule;
import com.zenrenix.taxophone.api.push.PushApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the PushApiService held by PushModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class PushApiServiceFactory implements Factory<PushApiService> {
    private final PushModule module;

    public PushApiServiceFactory(PushModule module) {
        this.module = module;
    }

    @Override
    public PushApiService get() {
        return providePushApiService(module);
    }

    public static PushApiServiceFactory create(PushModule module) {
        return new PushApiServiceFactory(module);
    }

    public static PushApiService providePushApiService(PushModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.providePushApiService());
    }
}
