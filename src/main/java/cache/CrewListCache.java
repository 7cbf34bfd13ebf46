package cache;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The crews list last loaded. The list itself is handed out, so what a caller adds to it stays in
 * the cache.
 */
public class CrewListCache {

    private List<CrewInfo> crews = new ArrayList<>();

    public synchronized List<CrewInfo> getCrews() {
        return crews;
    }

    public synchronized void setCrews(List<CrewInfo> list) {
        crews = list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** The crews a client can still choose: those not busy. */
    public synchronized List<CrewInfo> getSelectedCrews() {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if (crew != null && !crew.isBusy()) {
                result.add(crew);
            }
        }
        return result;
    }

    public synchronized void remove(Object crew) {
        crews.remove(crew);
    }

    public synchronized void clear() {
        crews.clear();
    }
}
