package modules;

import app.di2.TimeoutInterceptor;
import timeout.TimeoutPolicy;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the TimeoutPolicy held by TimeoutInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class TimeoutPolicyFactory implements Factory<TimeoutPolicy> {
    private final TimeoutInterceptor module;

    public TimeoutPolicyFactory(TimeoutInterceptor module) {
        this.module = module;
    }

    @Override
    public TimeoutPolicy get() {
        return provideTimeoutPolicy(module);
    }

    public static TimeoutPolicyFactory create(TimeoutInterceptor module) {
        return new TimeoutPolicyFactory(module);
    }

    public static TimeoutPolicy provideTimeoutPolicy(TimeoutInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideTimeoutPolicy());
    }
}
