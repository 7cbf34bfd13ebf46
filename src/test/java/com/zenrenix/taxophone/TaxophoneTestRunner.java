package com.zenrenix.taxophone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import stubserver.StubServer;

/**
 * Robolectric with the stand-in server: it is started once, before the first application is
 * created, and its address is the setting the app reads (the JVM property "taxophone.server.url").
 * The stubserver package is shared with the sandbox, so a test reads the same server state.
 */
public class TaxophoneTestRunner extends RobolectricTestRunner {

    public TaxophoneTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (TaxophoneTestRunner.class) {
            if (StubServer.port() < 0) {
                try {
                    System.setProperty("taxophone.server.url", StubServer.start(0));
                } catch (IOException e) {
                    throw new InitializationError(e);
                }
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .build();
    }
}
