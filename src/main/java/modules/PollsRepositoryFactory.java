package modules;

import app.di2.TripInterceptor;
import app.polls.PollsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the PollsRepository held by TripInterceptor; the component wraps it in DoubleCheck so it is made once.
 */
public final class PollsRepositoryFactory implements Factory<PollsRepository> {
    private final TripInterceptor module;

    public PollsRepositoryFactory(TripInterceptor module) {
        this.module = module;
    }

    @Override
    public PollsRepository get() {
        return providePollsRepository(module);
    }

    public static PollsRepositoryFactory create(TripInterceptor module) {
        return new PollsRepositoryFactory(module);
    }

    public static PollsRepository providePollsRepository(TripInterceptor instance) {
        return Preconditions.checkNotNullFromProvides(instance.providePollsRepository());
    }
}
