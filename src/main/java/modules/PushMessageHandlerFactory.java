/*
 * Adapts PushMessageModule's provider method to Dagger's Factory interface, so the component can
 * request a PushMessageHandler through get().
 */
package modules;

import app.di2.PushMessageModule;
import push.PushMessageHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the PushMessageHandler held by PushMessageModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class PushMessageHandlerFactory implements Factory<PushMessageHandler> {
    private final PushMessageModule module;

    public PushMessageHandlerFactory(PushMessageModule module) {
        this.module = module;
    }

    @Override
    public PushMessageHandler get() {
        // Each call goes back to the module; this class keeps no instance of its own.
        return providePushMessageHandler(module);
    }

    public static PushMessageHandlerFactory create(PushMessageModule module) {
        return new PushMessageHandlerFactory(module);
    }

    public static PushMessageHandler providePushMessageHandler(PushMessageModule instance) {
        // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
        // callers never receive null from here.
        return Preconditions.checkNotNullFromProvides(instance.providePushMessageHandler());
    }
}
