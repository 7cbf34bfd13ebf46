/*
 * Assigns the orders history adapter's locale provider, JaldaToOrderManager and time provider
 * fields directly. Each setter overwrites its field and stores null as given.
 */
package history;

import app.melmeza.JaldaToOrderManager;

import time.TimeProvider;

import locale.LocaleProvider;

public abstract class HistoryFieldInjector {
    public static void injectLocaleProvider(OrdersHistoryAdapter adapter, LocaleProvider localeProvider) { adapter.localeProvider = localeProvider; }

    public static void injectJaldaToOrderManager(OrdersHistoryAdapter adapter, JaldaToOrderManager manager) { adapter.jaldaToOrderManager = manager; }

    public static void injectTimeProvider(OrdersHistoryAdapter adapter, TimeProvider timeProvider) { adapter.timeProvider = timeProvider; }
}
