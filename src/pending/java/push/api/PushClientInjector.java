package push.api;

import fl.z_2;

public abstract class PushClientInjector {
    /**
     * Overwrites the injected client. Passing null makes createService return null.
     */
    public static void injectClient(PushApiProvider provider, z_2.a_2 client) {
        provider.client = client;
    }
}
