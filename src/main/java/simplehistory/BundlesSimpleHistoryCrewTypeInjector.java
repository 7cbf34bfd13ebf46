package simplehistory;

import app.settings.CrewTypeRepository;
import com.zenrenix.taxophone.ui.bundle_simple_history.views.BundlesSimpleHistoryCrewTypeView;

/**
 * Field setters for BundlesSimpleHistoryCrewTypeView, one per dependency; AppComponent calls them when it injects a BundlesSimpleHistoryCrewTypeView.
 */
public final class BundlesSimpleHistoryCrewTypeInjector {
    private BundlesSimpleHistoryCrewTypeInjector() {
    }

    public static void injectCrewTypeRepository(BundlesSimpleHistoryCrewTypeView instance, CrewTypeRepository crewTypeRepository) { instance.crewTypesProvider = crewTypeRepository; }
}
