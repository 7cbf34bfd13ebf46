package modules;

import app.di2.ErrorLoggerModule;
import logging.ErrorLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the ErrorLogger held by ErrorLoggerModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class ErrorLoggerFactory implements Factory<ErrorLogger> {
    private final ErrorLoggerModule module;

    public ErrorLoggerFactory(ErrorLoggerModule module) {
        this.module = module;
    }

    @Override
    public ErrorLogger get() {
        return provideErrorLogger(module);
    }

    public static ErrorLoggerFactory create(ErrorLoggerModule module) {
        return new ErrorLoggerFactory(module);
    }

    public static ErrorLogger provideErrorLogger(ErrorLoggerModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideErrorLogger());
    }
}
