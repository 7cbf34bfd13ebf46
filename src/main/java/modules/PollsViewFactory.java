package modules;

import polls.PollsView;

import dagger.internal.Preconditions;

/**
 * Hands out what PollsModule.createPollsView builds; nothing is cached, each call asks the module again.
 */
public final class PollsViewFactory {
    private PollsViewFactory() {
    }

    public static PollsView provide(PollsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPollsView());
    }
}
