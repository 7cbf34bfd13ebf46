package crewgroups;

import app.geo.FeatureFlags;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;

/**
 * The crew group (crew type) the order is being made for, and whether the map's pin may ask the
 * geocoders for the address under it.
 */
public class CrewGroupManager {

    private static CrewGroupManager instance;

    public static synchronized CrewGroupManager getInstance() {
        if (instance == null) {
            instance = new CrewGroupManager();
        }
        return instance;
    }

    /** The id of the chosen crew group (0 when none is chosen). */
    public int getSelectedCrewGroupId() {
        return CrewTypeRepository.getInstance().getCurrentCrewTypeId();
    }

    /** No geocoding at all: it is off in the config, or buses (fixed routes) are chosen. */
    public boolean isGeocodingBlocked() {
        return !FeatureFlags.getInstance().isGeocodingEnabled() || CrewTypeRepository.getInstance().isBusesSelected();
    }

    /** No geocoding for now: the order is being sent. */
    public boolean isGeocodingSuspended() {
        return OrderFacade.getInstance().isOrderCreating();
    }
}
