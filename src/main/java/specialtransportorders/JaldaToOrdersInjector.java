/*
 * Static setters that each store one dependency in one field of a JaldaToOrdersAdapter. Nothing is
 * kept here, and no setter reads another's field, so they may be called in any order.
 */
package specialtransportorders;

import app.melmeza.JaldaToOrderManager;
import app.settings.CrewTypeRepository;
import jaldato.orders.JaldaToOrdersAdapter;
import locale.LocaleProvider;
import time.TimeProvider;

/**
 * Field setters for JaldaToOrdersAdapter, one per dependency; AppComponent calls them when it injects a JaldaToOrdersAdapter.
 */
public final class JaldaToOrdersInjector {
    private JaldaToOrdersInjector() {
    }

    /**
     * The order manager is stored in the adapter's field named spProvider.
     */
    public static void injectJaldaToOrderManager(JaldaToOrdersAdapter instance, JaldaToOrderManager jaldaToOrderManager) { instance.spProvider = jaldaToOrderManager; }

    public static void injectTimeProvider(JaldaToOrdersAdapter instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    public static void injectLocaleProvider(JaldaToOrdersAdapter instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }

    /**
     * The crew type repository is stored in the adapter's field named crewTypesProvider.
     */
    public static void injectCrewTypeRepository(JaldaToOrdersAdapter instance, CrewTypeRepository crewTypeRepository) { instance.crewTypesProvider = crewTypeRepository; }
}
