package modules;

import polls.PollsContract;

import dagger.internal.Preconditions;

/**
 * Hands out what PollsModule.createPollsRouter builds; nothing is cached, each call asks the module again.
 */
public final class PollsPresenterFactory {
    private PollsPresenterFactory() {
    }

    public static PollsContract provide(PollsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPollsRouter());
    }
}
