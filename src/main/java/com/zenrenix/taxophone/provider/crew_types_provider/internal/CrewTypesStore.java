package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Keeps the crew types last loaded (in the "crew_types" preferences, so they outlive the process)
 * and the crew type the client chose. primaryCache emits each list saved; secondaryCache each list
 * applied to the screens.
 */
public class CrewTypesStore {

    private static final String PREFS = "crew_types";
    private static final String KEY_LIST = "list";
    private static final String KEY_CURRENT = "current_crew_type_id";

    /** The list most recently loaded (from the server or the stored copy). */
    private static volatile ListCrewTypes lastLoaded;

    public final BehaviorSubject<ListCrewTypes> primaryCache = BehaviorSubject.create();
    public final BehaviorSubject<ListCrewTypes> secondaryCache = BehaviorSubject.create();

    private final Gson gson = new Gson();
    private boolean offlineMode;
    private ListCrewTypes stored;
    private CrewType currentCrewType;

    public CrewTypesStore(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void applyLoaded(ListCrewTypes list) {
        lastLoaded = list;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    /** The saved list; read back from the preferences after a restart. */
    public synchronized ListCrewTypes getStored() {
        if (stored == null) {
            String json = prefs().getString(KEY_LIST, null);
            if (json != null) {
                stored = gson.fromJson(json, ListCrewTypes.class);
            } else if (lastLoaded != null) {
                stored = lastLoaded;
            }
        }
        return stored;
    }

    /** Keeps the list; in offline mode only in memory. */
    public synchronized void save(ListCrewTypes list) {
        stored = list;
        if (!offlineMode) {
            if (list == null) {
                prefs().edit().remove(KEY_LIST).apply();
            } else {
                prefs().edit().putString(KEY_LIST, gson.toJson(list)).apply();
            }
        }
        if (list != null) {
            primaryCache.onNext(list);
        }
    }

    /** The crew type chosen goes back to the one kept (else the first); a new choice goes to the screens again. */
    public synchronized void reset() {
        ListCrewTypes list = getStored();
        Integer before = currentCrewType != null ? currentCrewType.getCrewTypeId() : null;
        restoreSelection(list, true);
        if (list != null && currentCrewType != null && !Objects.equals(currentCrewType.getCrewTypeId(), before)) {
            primaryCache.onNext(list);
        }
    }

    public CrewType getCurrentCrewType() {
        return currentCrewType;
    }

    public void setCurrentCrewType(CrewType crewType) {
        currentCrewType = crewType;
        if (crewType != null && crewType.getCrewTypeId() != null) {
            prefs().edit().putInt(KEY_CURRENT, crewType.getCrewTypeId()).apply();
        }
    }

    public void resetCurrentCrewTypes() {
        currentCrewType = null;
        prefs().edit().remove(KEY_CURRENT).apply();
    }

    /**
     * Selects again the crew type chosen before (by its stored id) from the list; when it is gone
     * and selectFirst, the list's first type. The list is then handed to the screens.
     */
    public void restoreSelection(ListCrewTypes list, boolean selectFirst) {
        if (list == null || list.getCrewTypes() == null) {
            return;
        }
        List<CrewType> crewTypes = list.getCrewTypes();
        int storedId = prefs().getInt(KEY_CURRENT, -1);
        CrewType selected = null;
        for (CrewType crewType : crewTypes) {
            if (crewType != null && crewType.getCrewTypeId() != null && crewType.getCrewTypeId() == storedId) {
                selected = crewType;
                break;
            }
        }
        if (selected == null && selectFirst && !crewTypes.isEmpty()) {
            selected = crewTypes.get(0);
        }
        if (selected != null) {
            currentCrewType = selected;
        }
        secondaryCache.onNext(list);
    }

    /** The first stored crew type whose id is among the preferred ones, in their order. */
    public CrewType pick(List<Integer> preferredIds) {
        ListCrewTypes list = getStored();
        if (list == null || list.getCrewTypes() == null || preferredIds == null) {
            return null;
        }
        for (Integer id : preferredIds) {
            for (CrewType crewType : list.getCrewTypes()) {
                if (crewType != null && Objects.equals(crewType.getCrewTypeId(), id)) {
                    return crewType;
                }
            }
        }
        return null;
    }
}
