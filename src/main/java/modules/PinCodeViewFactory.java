package modules;

import app.di2.NotificationsModule;
import notifications.NotificationsRepository;

import dagger.internal.Preconditions;

/**
 * Hands out what NotificationsModule.createNotificationsRepository builds; nothing is cached, each call asks the module again.
 */
public final class PinCodeViewFactory {
    private PinCodeViewFactory() {
    }

    public static NotificationsRepository provide(NotificationsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createNotificationsRepository());
    }
}
