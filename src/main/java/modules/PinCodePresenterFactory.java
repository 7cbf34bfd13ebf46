package modules;

import app.di2.NotificationsModule;
import notifications.NotificationsRouter;

import dagger.internal.Preconditions;

/**
 * Hands out what NotificationsModule.createNotificationsRouter builds; nothing is cached, each call asks the module again.
 */
public final class PinCodePresenterFactory {
    private PinCodePresenterFactory() {
    }

    public static NotificationsRouter provide(NotificationsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createNotificationsRouter());
    }
}
