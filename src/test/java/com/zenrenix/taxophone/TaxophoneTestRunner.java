package com.zenrenix.taxophone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Robolectric with the stand-in server: it is started once, before the first application is
 * created, on the port the build reserved for the push server (the JVM property
 * "taxophone.push.port", which the push_port resource names), and its address is the setting the
 * app reads (the JVM property "taxophone.server.url").
 * The stubserver package is shared with the sandbox, so a test reads the same server state.
 * The host set-up a device has and Robolectric lacks is done here, not in the app: the network
 * entries get their type names (HostSetUp), and the app's Runtime.exit ends the process it
 * stands for, not the JVM (Exit).
 */
public class TaxophoneTestRunner extends RobolectricTestRunner {

    public TaxophoneTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The phone is in the operator's city, in the zone the stand-in's geo/timezone gives there (Omsk: +5), as the
        // stand-in server's clock is: the times the server stamps read on screen as the city's clock.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"));
        synchronized (TaxophoneTestRunner.class) {
            if (StubServer.port() < 0) {
                try {
                    System.setProperty("taxophone.server.url", StubServer.start(Integer.getInteger("taxophone.push.port", 0)));
                } catch (IOException e) {
                    throw new InitializationError(e);
                }
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(Exit.class.getName());
        for (String name : Exit.CALLERS) {
            builder.addInstrumentedClass(name);
        }
        return builder.build();
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new Exit());
        return interceptors;
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostSetUp.class;
    }

    /** Gives the host's network entries the type names a device reports ("WIFI", "MOBILE"). */
    public static class HostSetUp extends DefaultTestLifecycle {

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo info : manager.getAllNetworkInfo()) {
                ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
            }
        }
    }

    /**
     * Stands in for Runtime.exit called by the app: on a device it ends the app's process (after a
     * restart was asked for, the system then starts the launcher anew); here it ends nothing, so
     * the test goes on and opens what the app started (AppDriver.next). count() tells how many
     * exits the app asked for.
     */
    public static class Exit extends Interceptor {

        /** The app's classes that call Runtime.exit (only instrumented classes have their calls intercepted). */
        static final String[] CALLERS = {
                "com.zenrenix.taxophone.ui.auth.AuthActivity",
                "com.zenrenix.taxophone.provider.push_provider.internal.service.ResettableService",
                "com.zenrenix.taxophone.view.activities.AppFinishActivity",
                "com.zenrenix.taxophone.view.activities.base.MenuActivity",
                "com.zenrenix.taxophone.view.activities.base.AppRestoringActivity",
                "com.zenrenix.taxophone.view.activities.base.DialogsActivity"};

        private static final AtomicInteger COUNT = new AtomicInteger();

        public Exit() {
            super(new MethodRef(Runtime.class, "exit"));
        }

        public static int count() {
            return COUNT.get();
        }

        public static void exit(Runtime runtime, int status) {
            COUNT.incrementAndGet();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, value, params) -> {
                exit((Runtime) value, (Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(Exit.class, "exit",
                    MethodType.methodType(void.class, Runtime.class, int.class));
        }
    }
}
