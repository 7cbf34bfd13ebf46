/*
 * Builds TouchState objects for a given FavoriteScreenState. Both state builders go through
 * buildState, which reads map touch, crew type and suggestion settings from the OrderFacade and
 * CrewTypeRepository singletons at call time. The builders then set the mode, making arrival
 * states active and departure states inactive. createEmptyState returns a TouchTargetHolder whose
 * fields are all null.
 */
package touch2;

import app.favorite.model.FavoriteScreenState;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;

public abstract class TouchStateFactory {

    public static TouchTargetHolder createEmptyState() {
        return new TouchTargetHolder();
    }

    public static TouchState createArrivalState(FavoriteScreenState state) {
        TouchState s = buildState(state);
        s.active = true;
        s.mode = state;
        return s;
    }

    public static TouchState createDepartureState(FavoriteScreenState state) {
        TouchState s = buildState(state);
        s.active = false;
        s.mode = state;
        return s;
    }

    /**
     * Leaves mode and active at their defaults; both callers set them afterwards.
     */
    private static TouchState buildState(FavoriteScreenState state) {
        boolean crewTypeSelectionEnabled = OrderFacade.getInstance().isCrewTypeSelectionEnabled();

        TouchState result = new TouchState();

        result.suggestionsShown = isSuggestionFlow(state);
        result.mapTouchEnabled = OrderFacade.getInstance().isMapTouchEnabled();
        result.crewTypesAvailable = CrewTypeRepository.getInstance().hasCrewTypes(crewTypeSelectionEnabled);
        return result;
    }

    // Suggestions apply only outside the selection and editing screens.
    private static boolean isSuggestionFlow(FavoriteScreenState state) {
        if (OrderFacade.getInstance().isSuggestedAddressesEnabled()
                && state != FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED
                && state != FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED
                && state != FavoriteScreenState.SELECTING_PAYMENT_OPTIONS
                && state != FavoriteScreenState.SELECTING_REQUIREMENTS
                && state != FavoriteScreenState.EDITING_ALL_ADDRESS) {
            // Example: with suggestions enabled and the state SELECTING_REQUIREMENTS, the result
            // is false without asking the facade. In any other state, the result is true only when
            // suggested addresses exist.
            return OrderFacade.getInstance().hasSuggestedAddresses();
        }
        return false;
    }
}
