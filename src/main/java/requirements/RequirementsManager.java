package requirements;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.settings.CrewTypeRepository;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import location.LocationProvider;
import retrofit2.Response;

/**
 * The order requirements (attributes: child seat, luggage, tips, acceleration ...). The server
 * lists every requirement and which crew types offer which; the client's choices are kept per crew
 * type until cleared. The special-transport screens keep the crews they chose per crew type too.
 */
public class RequirementsManager {

    private static volatile RequirementsManager instance;

    private final Gson gson = new Gson();
    private final BehaviorSubject<ListRequirements> requirementsSubject = BehaviorSubject.create();

    private ListRequirements cache;
    /** Requirement ids each crew type offers, from the server. */
    private final Map<Integer, List<Integer>> offered = new HashMap<>();
    /** The client's requirements per crew type. */
    private final Map<Integer, List<Requirement>> selected = new HashMap<>();
    /** The crews chosen for special transport, per crew type. */
    private final Map<Integer, List<CrewInfo>> crews = new HashMap<>();
    private CrewType crewType;

    public static RequirementsManager getInstance() {
        if (instance == null) {
            synchronized (RequirementsManager.class) {
                if (instance == null) {
                    instance = new RequirementsManager();
                }
            }
        }
        return instance;
    }

    // ---- the server's list ----

    /** A list is outdated when none is stored or it is no longer valid. */
    public static boolean isOutdated(ListRequirements cache, VtmInfo vtmInfo) {
        return cache == null || vtmInfo == null || !cache.isCachedDataValid();
    }

    public ListRequirements getCache() {
        return cache;
    }

    public ListRequirements getListRequirements() {
        return cache;
    }

    public ListRequirements getRequirements() {
        return cache;
    }

    public void setCacheType(CacheableData.CacheDataType cacheType) {
        if (cache != null) {
            cache.setCacheType(cacheType);
        }
    }

    public boolean isLoaded() {
        return cache != null;
    }

    public Observable<ListRequirements> requirementsObservable() {
        return requirementsSubject;
    }

    /** Loads the requirements of the chosen operator from the server. */
    public Completable loadRequirements() {
        return Completable.fromAction(this::load);
    }

    /** Reloads in the background; a failure keeps the list already known. */
    public void refresh() {
        loadRequirements().subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
    }

    private void load() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getRequirements(
                AuthManager.getInstance().getPhone(), LocationProvider.getInstance().getVtmKey());
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        ListRequirements list = gson.fromJson(data, ListRequirements.class);
        list.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        Map<Integer, List<Integer>> byCrewType = new HashMap<>();
        if (data.has("crew_types") && data.get("crew_types").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("crew_types")) {
                JsonObject item = element.getAsJsonObject();
                List<Integer> ids = new ArrayList<>();
                if (item.has("requirement_ids")) {
                    for (JsonElement id : item.getAsJsonArray("requirement_ids")) {
                        ids.add(id.getAsInt());
                    }
                }
                byCrewType.put(item.get("crew_type_id").getAsInt(), ids);
            }
        }
        synchronized (this) {
            cache = list;
            offered.clear();
            offered.putAll(byCrewType);
        }
        requirementsSubject.onNext(list);
    }

    private List<Requirement> all() {
        ListRequirements list = cache;
        if (list == null || list.getRequirements() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.getRequirements());
    }

    public Requirement getRequirement(int requirementId) {
        for (Requirement requirement : all()) {
            if (requirement != null && requirement.getRequirementId() == requirementId) {
                return requirement;
            }
        }
        return null;
    }

    /** The requirements the crew type offers in orders, with the server's default values. */
    public synchronized List<Requirement> getDefaultRequirements(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        if (crewType == null) {
            return result;
        }
        List<Integer> ids = offered.get(crewType.getCrewTypeId());
        for (Requirement requirement : all()) {
            if (requirement != null && requirement.isRequirement() && requirement.isCanUseInOrders()
                    && (ids == null || ids.contains(requirement.getRequirementId()))) {
                result.add(new Requirement(requirement));
            }
        }
        Collections.sort(result, getComparator());
        return result;
    }

    public List<Requirement> getCrewTypeRequirements(CrewType crewType) {
        return getDefaultRequirements(crewType);
    }

    public boolean hasRequirements() {
        CrewType type = crewType;
        return type != null ? !getDefaultRequirements(type).isEmpty() : !all().isEmpty();
    }

    /** Requirements can be chosen while the server offers any. */
    public boolean isRequirementsEnabled() {
        return !all().isEmpty();
    }

    public boolean isDeliveryRequirementsEnabled() {
        return isRequirementsEnabled();
    }

    /** The operator's tips requirement the crew type is offered (not an order requirement), or null. */
    public synchronized Requirement getTipsRequirement(CrewType crewType) {
        List<Integer> ids = crewType == null ? null : offered.get(crewType.getCrewTypeId());
        for (Requirement requirement : all()) {
            if (requirement != null && requirement.isTips() && (ids == null || ids.contains(requirement.getRequirementId()))) {
                return new Requirement(requirement);
            }
        }
        return null;
    }

    public Comparator<Requirement> getComparator() {
        return (first, second) -> Integer.compare(first.getRequirementId(), second.getRequirementId());
    }

    // ---- the client's choices ----

    private static int key(CrewType crewType) {
        return crewType == null || crewType.getCrewTypeId() == null ? 0 : crewType.getCrewTypeId();
    }

    /** The requirements chosen for the crew type, or its defaults when none were chosen. */
    public List<Requirement> getRequirements(CrewType crewType) {
        List<Requirement> chosen = getSelectedRequirements(crewType, false, false);
        return chosen.isEmpty() ? getDefaultRequirements(crewType) : chosen;
    }

    /** For the current crew type; with onlyForOrders, those the client chose that are sent in orders (no defaults). */
    public List<Requirement> getRequirements(boolean onlyForOrders) {
        CrewType current = crewType != null ? crewType : CrewTypeRepository.getInstance().getCurrentCrewType();
        return onlyForOrders ? getSelectedRequirements(current, true, false) : filterRequirements(getRequirements(current), false);
    }

    /**
     * The requirements chosen for the crew type (empty when none). onlyForOrders keeps those sent
     * in orders; copy returns copies the caller may change.
     */
    public List<Requirement> getRequirements(CrewType crewType, boolean onlyForOrders, boolean copy) {
        return getSelectedRequirements(crewType, onlyForOrders, copy);
    }

    public synchronized List<Requirement> getSelectedRequirements(CrewType crewType, boolean onlyForOrders, boolean copy) {
        List<Requirement> chosen = selected.get(key(crewType));
        List<Requirement> result = new ArrayList<>();
        if (chosen != null) {
            for (Requirement requirement : chosen) {
                if (!onlyForOrders || requirement.isCanUseInOrders()) {
                    result.add(copy ? new Requirement(requirement) : requirement);
                }
            }
        }
        return result;
    }

    public List<Requirement> getRequirementsFor(CrewType crewType) {
        return getRequirements(crewType);
    }

    public List<Requirement> getRequirementsFor(CrewType crewType, boolean onlyForOrders, boolean copy) {
        return getSelectedRequirements(crewType, onlyForOrders, copy);
    }

    /** The operator's accelerations the crew type is offered (the acceleration panel's list). */
    public synchronized List<Requirement> getRequirementsForCrew(CrewType crewType) {
        List<Requirement> accelerations = new ArrayList<>();
        List<Integer> ids = crewType == null ? null : offered.get(crewType.getCrewTypeId());
        for (Requirement requirement : all()) {
            if (requirement != null && requirement.isAcceleration() && (ids == null || ids.contains(requirement.getRequirementId()))) {
                accelerations.add(new Requirement(requirement));
            }
        }
        return accelerations;
    }

    public List<Requirement> getRequirementsForCrew(CrewType crewType, boolean onlyForOrders, boolean copy) {
        List<Requirement> chosen = getSelectedRequirements(crewType, onlyForOrders, copy);
        return chosen.isEmpty() ? filterRequirements(getDefaultRequirements(crewType), onlyForOrders) : chosen;
    }

    public List<Requirement> filterRequirements(List<Requirement> requirements, Boolean onlyForOrders) {
        List<Requirement> result = new ArrayList<>();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && (!Boolean.TRUE.equals(onlyForOrders) || requirement.isCanUseInOrders())) {
                    result.add(requirement);
                }
            }
        }
        return result;
    }

    public List<Requirement> filterRequirements(CrewType crewType, boolean onlyForOrders, boolean copy) {
        return getRequirementsForCrew(crewType, onlyForOrders, copy);
    }

    public synchronized void saveRequirements(CrewType crewType, List<Requirement> requirements) {
        if (requirements == null) {
            selected.remove(key(crewType));
        } else {
            selected.put(key(crewType), new ArrayList<>(requirements));
        }
    }

    /** For the current crew type (the one getRequirements(boolean) reads). */
    public void saveRequirements(List<Requirement> requirements) {
        saveRequirements(crewType != null ? crewType : CrewTypeRepository.getInstance().getCurrentCrewType(), requirements);
    }

    public void setRequirements(CrewType crewType, List<Requirement> requirements) {
        saveRequirements(crewType, requirements);
    }

    public void replaceRequirements(CrewType crewType, List<Requirement> requirements) {
        saveRequirements(crewType, requirements);
    }

    /** Forgets the choices of every crew type; a list given is kept for the current one. */
    public synchronized void setRequirements(List<Requirement> requirements) {
        selected.clear();
        if (requirements != null) {
            selected.put(key(crewType), new ArrayList<>(requirements));
        }
    }

    /** Puts the changed requirement in place of the one with its id among the crew type's choices. */
    public synchronized void updateRequirement(CrewType crewType, Requirement requirement) {
        List<Requirement> chosen = new ArrayList<>(getRequirements(crewType));
        boolean replaced = false;
        for (int i = 0; i < chosen.size(); i++) {
            if (chosen.get(i).getRequirementId() == requirement.getRequirementId()) {
                chosen.set(i, requirement);
                replaced = true;
            }
        }
        if (!replaced) {
            chosen.add(requirement);
        }
        selected.put(key(crewType), chosen);
    }

    public synchronized void removeRequirements(List<Requirement> requirements) {
        if (requirements == null) {
            return;
        }
        for (List<Requirement> chosen : selected.values()) {
            for (Requirement removed : requirements) {
                for (int i = chosen.size() - 1; i >= 0; i--) {
                    if (chosen.get(i).getRequirementId() == removed.getRequirementId()) {
                        chosen.remove(i);
                    }
                }
            }
        }
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    /** Carries the choices the new crew type also offers over from the old one. */
    public synchronized void changeCrewType(CrewType oldType, CrewType newType) {
        List<Requirement> previous = selected.get(key(oldType));
        crewType = newType;
        if (previous == null || newType == null) {
            return;
        }
        List<Requirement> carried = new ArrayList<>();
        for (Requirement offeredByNew : getDefaultRequirements(newType)) {
            for (Requirement chosen : previous) {
                if (chosen.getRequirementId() == offeredByNew.getRequirementId()) {
                    carried.add(chosen);
                }
            }
        }
        selected.put(key(newType), carried);
    }

    public void onCrewTypeChanged(CrewType oldType, CrewType newType) {
        changeCrewType(oldType, newType);
    }

    /** While the chosen crew type offers requirements the client must look at them first. */
    public boolean isRequirementsSelectionNeeded() {
        return crewType != null && !getDefaultRequirements(crewType).isEmpty()
                && getSelectedRequirements(crewType, false, false).isEmpty();
    }

    /** The requirements are fixed once chosen for the current crew type. */
    public boolean isRequirementsLocked() {
        return crewType != null && !getSelectedRequirements(crewType, false, false).isEmpty();
    }

    public boolean isDraggingLocked() {
        return isRequirementsLocked();
    }

    public boolean isPageDraggingEnabled() {
        return !isRequirementsSelectionNeeded();
    }

    public synchronized void clearSelected() {
        selected.clear();
    }

    public synchronized void clear() {
        selected.clear();
        crews.clear();
    }

    public synchronized void reset() {
        selected.clear();
        crews.clear();
        crewType = null;
    }

    // ---- special-transport choices ----

    public synchronized void setCrewsForType(CrewType crewType, List<CrewInfo> chosen) {
        crews.put(key(crewType), new ArrayList<>(chosen));
    }

    public synchronized void setCrews(List<CrewInfo> chosen) {
        crews.clear();
        if (chosen != null) {
            crews.put(key(crewType), new ArrayList<>(chosen));
        }
    }

    /** The crews chosen for the crew type; a new list each time. */
    public synchronized List<CrewInfo> getCrews(CrewType crewType, boolean onlyAvailable, boolean copy) {
        List<CrewInfo> chosen = crews.get(key(crewType));
        return chosen != null ? new ArrayList<>(chosen) : new ArrayList<>();
    }
}
