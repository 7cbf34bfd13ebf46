package map;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.List;

import crews.CrewRepository;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

/**
 * Free crews shown on the crew screen's map: whether the operator enables them, one load of the
 * crews near the client, and the stream of available crews that follows it.
 */
public class CrewsOnMapSettings {

    private static CrewsOnMapSettings instance;

    public static synchronized CrewsOnMapSettings getInstance() {
        if (instance == null) {
            instance = new CrewsOnMapSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return CrewRepository.getInstance().isAvailableCrewsEnabled();
    }

    public Single<List<CrewInfo>> getPositionUpdates() {
        return CrewRepository.getInstance().loadCrews(false);
    }

    public Flowable<List<CrewInfo>> getCrewsTransformer() {
        return CrewRepository.getInstance().observeAvailableCrews();
    }
}
