/*
 * Five static setters, each assigning one dependency to a field of the detail view. Field names
 * differ from the types: JaldaToOrderManager goes into spProvider, OrderFacade into orderProvider,
 * CrewTypeRepository into crewTypesProvider. Search by field name when tracing where a dependency
 * is used.
 */
package bundles;

import app.bundle.views.BundleDetailView;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import locale.LocaleProvider;
import time.TimeProvider;

/**
 * Field setters for BundleDetailView, one per dependency; AppComponent calls them when it injects a BundleDetailView.
 */
public final class BundleDetailInjector {
    /**
     * Private, so no instance is made; only the static setters are called.
     */
    private BundleDetailInjector() {
    }

    public static void injectJaldaToOrderManager(BundleDetailView instance, JaldaToOrderManager jaldaToOrderManager) { instance.spProvider = jaldaToOrderManager; }

    public static void injectTimeProvider(BundleDetailView instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    public static void injectLocaleProvider(BundleDetailView instance, LocaleProvider localeProvider) { instance.localeProvider = localeProvider; }

    public static void injectOrderFacade(BundleDetailView instance, OrderFacade orderFacade) { instance.orderProvider = orderFacade; }

    public static void injectCrewTypeRepository(BundleDetailView instance, CrewTypeRepository crewTypeRepository) { instance.crewTypesProvider = crewTypeRepository; }
}
