/*
 * Keeps one shared set of crew types, with filtered and sorted views of it and the crew type
 * currently chosen for ordering and the map. loadCrewTypes takes the list CrewTypesStore has saved
 * when ApiClient allows the cache, and otherwise calls CrewTypesLoader. Both paths prepare, apply
 * and save the list, drop every cached view and refresh the id-to-name map. Readers go through
 * getCrewTypes, which processes the stored list again on each call and returns a new
 * ListCrewTypes. The filtered getters keep their result in fields until clearCache or
 * clearAllCaches drops it. The current crew type lives in the store, while selection, bundle,
 * override and map flags are plain fields.
 */
package app.settings;

import android.text.TextUtils;
import android.util.SparseArray;

import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeUtils;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypesLoader;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypesStore;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.utils.CollectionUtils;

import api.ApiClient;

import logging.ErrorLogger;
import requirements.RequirementsManager;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Класс для управления состоянием групп экипажей
 * Collection of CrewType and methods of business logic.
 **/
public class CrewTypeRepository {

    /**
     * Static, so a fresh instance made after resetInstance builds its store with the last value
     * that setOfflineMode wrote.
     */
    private static boolean offlineMode;
    /**
     * Owns the saved list and the current crew type; every read of crew types in this class starts
     * from getStored.
     */
    private final CrewTypesStore repository;
    /**
     * The store's own subject object, taken at construction and handed out again by
     * getSecondaryCache.
     */
    public final BehaviorSubject secondaryCache;
    /**
     * Crew type id to name, filled by cacheCrewTypeNames; this class only adds or replaces
     * entries, so names of types missing from a later list stay.
     */
    private final SparseArray crewTypeNames;
    private final BehaviorSubject primaryCache;
    /**
     * Written only by setSelectedCrewType; getSelectedCrewType falls back to it only when the
     * store reports no current type.
     */
    private CrewType selectedCrewType;
    /**
     * Selected by selectDefaultCrewType, which does nothing while this is null.
     */
    private CrewType defaultCrewType;
    /**
     * Set by selectCrewType and cleared by resetSelectedCrewType; selectCrewTypeById leaves it
     * alone when the id is not found.
     */
    private boolean crewTypeSelected;
    /**
     * Only half of isCombinedOrdersEnabled: the current type must also use combined orders.
     */
    private boolean combinedOrdersEnabled;
    /**
     * Set true by selectBundleCrewType, and only after the JaldaTo type has been selected.
     */
    private boolean bundleMode;
    /**
     * Read back as isReloadPending; notifyCrewTypesChanged and setReloadPending both write it.
     */
    private boolean crewTypesChanged;
    private boolean deliveryTypeReset;

    /**
     * Flat list from the last getCrewTypes call, returned by getCachedCrewTypes; it stays
     * unchanged until getCrewTypes runs again.
     */
    private List cachedCrewTypes;
    /**
     * Cached views: null means not built yet. Each getter stores its result only when it is
     * non-empty, so an empty result is built again on every call.
     */
    private List cachedNonSpecialTypes;
    private List cachedSpecialTypes;
    private List cachedVisibleTypes;
    /**
     * View for getCrewTypesForFilter.
     */
    private List cachedTypesByFlag;
    /**
     * The next four hold getCrewTypesFiltered results by flag pair: HiddenOnly is special-first
     * only, Neither is no flag, Combined is both flags, and Other is hide-private-taxi only.
     */
    private List cachedTypesHiddenOnly;
    private List cachedTypesNeither;
    private List cachedTypesCombined;
    private List cachedTypesOther;

    /**
     * Private, so getInstance is the only way in. The store is built with the static offlineMode
     * as it stands now, and both caches are the store's own subject objects.
     */
    private CrewTypeRepository() {
        crewTypeNames = new SparseArray();
        repository = new CrewTypesStore(offlineMode);
        primaryCache = repository.primaryCache;
        secondaryCache = repository.secondaryCache;
    }

    /**
     * Synchronized, so two threads never put names into the map together. A null list, a null
     * inner list, a null entry, or an entry lacking an id or name is skipped.
     */
    private synchronized void cacheCrewTypeNames(ListCrewTypes listCrewTypes) {
        if (listCrewTypes == null) {
            return;
        }
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes == null) {
            return;
        }
        // The loop runs over a snapshot taken here, not over the list the ListCrewTypes holds.
        List<CrewType> list = new ArrayList<>(crewTypes);
        try {
            for (CrewType temp : list) {
                if (temp != null) {
                    if (temp.getCrewTypeId() != null && temp.getName() != null) {
                        crewTypeNames.put(temp.getCrewTypeId(), temp.getName());
                    }
                }
            }
        } catch (Exception e) {
            // An exception is logged and ends the loop; names already put stay in the map.
            ErrorLogger.getInstance().logException(e);
        }
    }

    /**
     * Network branch of loadCrewTypes. It does the same steps as the cache branch but marks the
     * list NETWORK_VALID. The order matters: the list is prepared before it is applied and saved,
     * and the views are dropped only after the save, so they are rebuilt from the new list.
     */
    private ListCrewTypes processNetworkTypes(ListCrewTypes listCrewTypes) {
        listCrewTypes.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        CrewTypeUtils.prepare(listCrewTypes);
        CrewTypesStore.applyLoaded(listCrewTypes);
        repository.save(listCrewTypes);
        clearAllCaches();
        cacheCrewTypeNames(listCrewTypes);
        return listCrewTypes;
    }

    /**
     * True with no earlier list, or when its timestamp differs from the server's crew groups
     * timestamp: stored 100 against 120 gives true. vtmInfo is read only when an earlier list
     * exists, so it may be null only in that first case.
     */
    public static boolean isOutdated(ListCrewTypes lastSuccessfulCrewTypes, VtmInfo vtmInfo) {
        return lastSuccessfulCrewTypes == null || lastSuccessfulCrewTypes.getTimestamp() != vtmInfo.getCrewGroupsTimestamp();
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the inner check stops two threads that passed the outer one from building two.
     */
    public static CrewTypeRepository getInstance() {
        if (instance == null) {
            synchronized (CrewTypeRepository.class) {
                if (instance == null) {
                    instance = new CrewTypeRepository();
                }
            }
        }
        return instance;
    }

    private static volatile CrewTypeRepository instance;

    /** The store's current type: the client's pick (setSelectedCrewType) or a later selectCrewType (Special, Taxi). */
    public CrewType getSelectedCrewType() {
        // Because setSelectedCrewType also writes the store, the field decides the result only
        // when the store returns null.
        return getCurrentCrewType() != null ? getCurrentCrewType() : selectedCrewType;
    }

    /**
     * Ids of JaldaTo types from getRawCrewTypes(false); an empty list, never null, when none are
     * stored.
     */
    public List getJaldaToTypeIds() {
        List<Integer> cachedBusIds = new ArrayList<>();
        List<CrewType> cachedCrewTypes = getRawCrewTypes(false);

        if (cachedCrewTypes != null) {
            for (CrewType cachedBusType : cachedCrewTypes) {
                if (cachedBusType != null && cachedBusType.isJaldaTo()) {
                    cachedBusIds.add(cachedBusType.getCrewTypeId());
                }
            }
        }

        return cachedBusIds;
    }

    /**
     * A new type from CrewTypeUtils each call, only for a non-null client allowed to use JaldaTo;
     * null otherwise.
     */
    public CrewType getJaldaToType(ClientInfo clientInfo) {
        return clientInfo != null && clientInfo.isCanUseJaldaTo()
                ? CrewTypeUtils.createJaldaToType()
                : null;
    }

    public CrewType resolveCrewType(CrewType crewType) {
        return CrewTypeUtils.resolve(getVisibleCrewTypes(), crewType);
    }

    /**
     * Built from the raw stored list, sorted in place and kept. Callers get the cached list
     * itself, so changing it changes what later calls return until the caches are cleared.
     */
    public List getVisibleCrewTypes() {
        if (cachedVisibleTypes != null) {
            return cachedVisibleTypes;
        }
        List<CrewType> filtered = CrewTypeUtils.filterVisible(getRawCrewTypes(true));
        if (filtered != null && !filtered.isEmpty()) {
            Collections.sort(filtered, CrewTypeUtils.comparator());
            cachedVisibleTypes = filtered;
        }
        return filtered;
    }

    /**
     * Unlike the visible view, this one starts from the processed copy of getCrewTypes, not the
     * raw stored list.
     */
    public List getNonSpecialCrewTypes() {
        if (cachedNonSpecialTypes != null) {
            return cachedNonSpecialTypes;
        }
        List<CrewType> filtered = CrewTypeUtils.filterNonSpecial(getCrewTypes());
        if (filtered != null && !filtered.isEmpty()) {
            Collections.sort(filtered, CrewTypeUtils.comparator());
            cachedNonSpecialTypes = filtered;
        }
        return filtered;
    }

    public List getCrewTypesForFilter() {
        if (cachedTypesByFlag != null) {
            return cachedTypesByFlag;
        }
        // Starts from getRawCrewTypes(true), like the visible view.
        List<CrewType> filtered = CrewTypeUtils.filterForFilter(getRawCrewTypes(true));
        if (filtered != null && !filtered.isEmpty()) {
            Collections.sort(filtered, CrewTypeUtils.comparator());
            cachedTypesByFlag = filtered;
        }
        return filtered;
    }

    public CrewType resolveNonSpecialType(CrewType crewType) {
        return CrewTypeUtils.resolveNonSpecial(getNonSpecialCrewTypes(), crewType);
    }

    public List getSubtypes(CrewType parentType) {
        return CrewTypeUtils.findSubtypes(getRawCrewTypes(true), parentType);
    }

    public List getSiblingTypes(CrewType crewType) {
        return CrewTypeUtils.findSiblings(getCrewTypes(), crewType);
    }

    public List getCrewTypesFiltered(boolean showSpecialFirst, boolean hidPrivateTaxi) {
        // The four checks return the list kept for the exact flag pair, when there is one.
        if (showSpecialFirst && hidPrivateTaxi && cachedTypesCombined != null) {
            return cachedTypesCombined;
        }
        if (showSpecialFirst && !hidPrivateTaxi && cachedTypesHiddenOnly != null) {
            return cachedTypesHiddenOnly;
        }
        if (!showSpecialFirst && hidPrivateTaxi && cachedTypesOther != null) {
            return cachedTypesOther;
        }
        if (!showSpecialFirst && !hidPrivateTaxi && cachedTypesNeither != null) {
            return cachedTypesNeither;
        }
        // Filtering runs on the processed copy, and the result is sorted in place.
        List<CrewType> filtered = CrewTypeUtils.filter(getCrewTypes(), showSpecialFirst, hidPrivateTaxi);
        if (filtered != null && !filtered.isEmpty()) {
            Collections.sort(filtered, CrewTypeUtils.comparator());
            if (showSpecialFirst && hidPrivateTaxi && cachedTypesCombined != null) {
                cachedTypesCombined = filtered;
            } else if (showSpecialFirst && !hidPrivateTaxi && cachedTypesHiddenOnly != null) {
                cachedTypesHiddenOnly = filtered;
            } else if (!showSpecialFirst && hidPrivateTaxi && cachedTypesOther != null) {
                cachedTypesOther = filtered;
            } else if (!showSpecialFirst && !hidPrivateTaxi && cachedTypesNeither != null) {
                cachedTypesNeither = filtered;
            }
        }
        return filtered;
    }

    public List getCrewTypeGroups() {
        return CrewTypeUtils.getGroups(getCrewTypes());
    }

    public boolean isBusesSelected() {
        CrewType currentCrewType = getCurrentCrewType();
        // The group property is compared by identity; a null current type gives false.
        return currentCrewType != null && currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.BUSES);
    }

    public boolean isSpecialOrderEnabled() {
        return CrewTypeUtils.isSpecialOrderEnabled(getCrewTypes());
    }

    public boolean isCombinedOrdersEnabled() {
        CrewType currentCrewType = getCurrentCrewType();
        return combinedOrdersEnabled && currentCrewType != null && currentCrewType.isUseCombinedOrders();
    }

    /**
     * False when the list is missing or empty, or when hasNoVisibleTypes is true. It is also false
     * when JaldaTo is available and the list holds exactly one type whose id equals
     * JALDA_TO_TYPE_ID.
     */
    public boolean isCrewTypeSelectionAllowed(boolean lastCrewTypeSelected) {
        ListCrewTypes listCrewTypes = getCrewTypes();
        List<CrewType> crewTypes = listCrewTypes != null ? listCrewTypes.getCrewTypes() : null;
        boolean currentCrewTypeDisabled = JaldaToOrderManager.getInstance().isJaldaToAvailable() &&
                crewTypes != null &&
                crewTypes.size() == 1 &&
                crewTypes.get(0) != null &&
                crewTypes.get(0).getCrewTypeId() == CrewTypeUtils.JALDA_TO_TYPE_ID;

        return !CollectionUtils.isEmpty(crewTypes) &&
                !hasNoVisibleTypes() &&
                !currentCrewTypeDisabled;
    }

    public boolean isDeliveryGroup() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.DELIVERY);
    }

    public boolean hasCrewTypeGroups() {
        return CrewTypeUtils.hasGroups(getCrewTypes());
    }

    public boolean isCrewTypeSelected() {
        return crewTypeSelected;
    }

    public boolean isNormalOrDeliveryGroup() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null
                && (currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.NORMAL)
                || currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.DELIVERY));
    }

    public boolean hasSpecialFlag() {
        return CrewTypeUtils.hasSpecialFlag(getCrewTypes());
    }

    public boolean isPartnerGroup() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null
                && (currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.PARTNER)
                || currentCrewType.getCrewGroupProperties() == (CrewType.CrewGroupProperties.FRAME_PARTNER));
    }

    public boolean isInNamedSuperGroup() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null
                && currentCrewType.isInSuperGroup()
                && !TextUtils.isEmpty(currentCrewType.getSuperGroupName());
    }

    public boolean hasHiddenCrewTypes() {
        return CrewTypeUtils.hasHidden(getRawCache());
    }

    public boolean hasCrewTypes() {
        List<CrewType> cached = getRawCrewTypes(false);
        return cached != null && !cached.isEmpty();
    }

    public boolean hasSpecialCrewTypes() {
        List<CrewType> cached = getRawCrewTypes(true);
        return cached != null && !cached.isEmpty();
    }

    /**
     * An empty or missing non-special list gives false, not true. True only when every entry is
     * null, hidden or JaldaTo: [hidden A, JaldaTo B] gives true; [visible C] gives false.
     */
    public boolean hasNoVisibleTypes() {
        List<CrewType> filtered = getNonSpecialCrewTypes();
        if (filtered == null || filtered.isEmpty()) {
            return false;
        }
        for (CrewType type : filtered) {
            if (type != null && !type.isHidden() && !type.isJaldaTo()) {
                return false;
            }
        }
        return true;
    }

    /** The crew types of the chosen city are not known yet. */
    public boolean isLoading() {
        // getCrewTypes returns null only when processing the stored list yields null, because
        // copyCrewTypes passes null through.
        return getCrewTypes() == null;
    }

    public boolean isPending() {
        return isLoading();
    }

    /** The operator lists no crew types at all: nothing can be ordered. */
    public boolean isOrderBlocked() {
        // Tells a loaded but empty list apart from a missing one; a null list gives false here and
        // is the isLoading case instead.
        ListCrewTypes listCrewTypes = getCrewTypes();
        return listCrewTypes != null && CollectionUtils.isEmpty(listCrewTypes.getCrewTypes());
    }

    /** Ordering waits until the crew types have come. */
    public boolean isOrderSuspended() {
        return isLoading();
    }

    /** The chosen crew type goes without a destination, so an auction needs no addresses. */
    public boolean allowsAuctionWithoutAddresses() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.isNoDestinationType();
    }

    /** The operator requires a destination, or the chosen crew type quotes a final price: both need both addresses. */
    public boolean isBothAddressesRequired() {
        CrewType currentCrewType = getCurrentCrewType();
        // The destination rule wins on its own: && binds tighter than ||, so the crew type matters
        // only when no destination is required.
        return OrderFacade.getInstance().isDestinationRequired()
                || currentCrewType != null && currentCrewType.isEstimateIsFinal();
    }

    /** The chosen crew type is priced only by auction. */
    public boolean isAuctionOnly() {
        CrewType currentCrewType = getCurrentCrewType();
        // A minimum auction cost of 150 with a non-final estimate gives true; a cost of 0, or any
        // final estimate, gives false.
        return currentCrewType != null && currentCrewType.getMinAuctionCost() > 0
                && !currentCrewType.isEstimateIsFinal();
    }

    public boolean isBusMode() {
        return isBusesSelected();
    }

    public ListCrewTypes getListCrewTypes() {
        return getCrewTypes();
    }

    public CrewType getSelected() {
        return getSelectedCrewType();
    }

    /** The map resets its markers once at its next draw (isMapResetRequired); the crew type chosen stays. */
    public void setResetRequired(boolean resetRequired) {
        // Writes the same field as setMapResetRequired.
        mapResetRequired = resetRequired;
    }

    public void resetSelectedCrewType() {
        // Passing null through setSelectedCrewType also clears the store's current type, not just
        // the field.
        setSelectedCrewType(null);
        setCrewTypeSelected(false);
    }

    public boolean isNonSpecialOrderOnly() {
        // Needs non-special types from the raw list and no special types in the processed one.
        return hasNormalCrewTypes() && CollectionUtils.isEmpty(getSpecialCrewTypes());
    }

    public boolean isBusinessMode() {
        return isPartnerGroup();
    }

    public boolean isRoamingGroup() {
        return isInNamedSuperGroup();
    }

    public boolean hasSpecialTypes() {
        return hasSpecialCrewTypes();
    }

    /** The crew type of the id; without an id, the first hidden type of the list. */
    public CrewType findCrewType(Integer crewTypeId) {
        // With an id, the lookup runs on the raw stored list through getCrewTypeById; without one,
        // it scans the processed copy.
        if (crewTypeId != null) {
            return getCrewTypeById(crewTypeId);
        }
        ListCrewTypes listCrewTypes = getCrewTypes();
        List<CrewType> crewTypes = listCrewTypes != null ? listCrewTypes.getCrewTypes() : null;
        if (crewTypes != null) {
            for (CrewType crewType : crewTypes) {
                if (crewType != null && crewType.isHidden()) {
                    return crewType;
                }
            }
        }
        return null;
    }

    /** Besides buses, the list holds car types the switch can turn to. */
    public boolean hasAutoCrewTypes() {
        // getCrewTypes runs twice here, and each run processes the stored list again.
        List<CrewType> crewTypes = getCrewTypes() != null ? getCrewTypes().getCrewTypes() : null;
        if (crewTypes != null) {
            for (CrewType crewType : crewTypes) {
                if (crewType != null && crewType.isNormalType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every crew type of the list is a bus. */
    public boolean isBusOnly() {
        List<CrewType> crewTypes = getCrewTypes() != null ? getCrewTypes().getCrewTypes() : null;
        // An empty or missing list gives false. Null entries are skipped, so [null, bus] gives
        // true.
        if (CollectionUtils.isEmpty(crewTypes)) {
            return false;
        }
        for (CrewType crewType : crewTypes) {
            if (crewType != null && !crewType.isBusType()) {
                return false;
            }
        }
        return true;
    }

    public boolean isGroupOrderEnabled() {
        return isCombinedOrdersEnabled();
    }

    public void clearCrewTypes() {
        clearCache();
    }

    public void notifyCrewTypesChanged() {
        setCrewTypesChanged(true);
    }

    public boolean isCrewSelectionHidden() {
        return hasNoVisibleTypes();
    }

    public boolean isPreScreenHidden() {
        return CollectionUtils.isEmpty(getVisibleCrewTypes());
    }

    public boolean isJaldaToSelected() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.isJaldaTo();
    }

    /**
     * Drops three of the four getCrewTypesFiltered lists; cachedTypesHiddenOnly stays until
     * clearAllCaches.
     */
    public void clearPartialCache() {
        cachedTypesNeither = null;
        cachedTypesCombined = null;
        cachedTypesOther = null;
    }

    public boolean hasNormalCrewTypes() {
        List<CrewType> cached = getRawCrewTypes(false);
        return cached != null && !cached.isEmpty();
    }

    public void resetInstance() {
        // Only the static reference goes. Holders of this object keep using it, and the next
        // getInstance builds a new one with empty fields.
        instance = null;
    }

    public boolean isClientAgreementUsed() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.isUseClientAgreement();
    }

    public void applyCrewTypes() {
        // Hands the processed copy to the store with true; selectCrewTypeById passes false for a
        // missed id.
        repository.restoreSelection(getCrewTypes(), true);
    }

    public boolean hasVisibleOrSpecial() {
        // Falls back to hidden types in the raw stored list when the processed list has no visible
        // ones.
        if (CrewTypeUtils.hasVisible(getCrewTypes())) {
            return true;
        }
        return hasHiddenCrewTypes();
    }

    public void clearCache() {
        // Drops five views; cachedCrewTypes and the name map are left as they are.
        cachedNonSpecialTypes = null;
        cachedTypesByFlag = null;
        cachedVisibleTypes = null;
        cachedTypesNeither = null;
        cachedSpecialTypes = null;
    }

    /**
     * Drops every filtered list, so each is built again from the current crew types.
     */
    public void clearAllCaches() {
        clearCache();
        clearPartialCache();
        cachedTypesHiddenOnly = null;
    }

    public boolean hasSelectableType(boolean isSpecial) {
        return CrewTypeUtils.hasSelectable(getCrewTypes(), isSpecial);
    }

    public ListCrewTypes getProcessedCrewTypes() {
        // Processes the stored list as getCrewTypes does, but without caching names, updating
        // cachedCrewTypes or building a new ListCrewTypes.
        return CrewTypeUtils.process(repository.getStored(), false);
    }

    public SparseArray getCrewTypeNames() {
        return crewTypeNames;
    }

    public Maybe loadCrewTypes() {
        ErrorLogger.getInstance().logEvent(CrewTypeRepository.class, "LOADING", "I started");

        // The cache branch does all its work when loadCrewTypes is called, on the caller's thread,
        // and not at subscription. Maybe.just only hands over the finished list.
        if (ApiClient.getInstance().canUseCache()) {
            ListCrewTypes listCrewTypes = repository.getStored();
            if (listCrewTypes != null) {
                // Marked CACHE_CHECKED, not NETWORK_VALID, so the list's cache type shows where it
                // came from.
                listCrewTypes.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                CrewTypeUtils.prepare(listCrewTypes);
                CrewTypesStore.applyLoaded(listCrewTypes);
                repository.save(listCrewTypes);
                clearAllCaches();
                cacheCrewTypeNames(listCrewTypes);
                return Maybe.just(listCrewTypes);
            }
        }

        // Loading runs only at subscription. If load returns null, the Maybe completes empty and
        // processNetworkTypes is skipped; a thrown exception reaches the subscriber as an error.
        return Maybe.fromCallable(CrewTypesLoader::load)
                .map(this::processNetworkTypes);
    }

    public BehaviorSubject getSecondaryCache() {
        return secondaryCache;
    }

    public ListCrewTypes copyCrewTypes(ListCrewTypes original) {
        // Keeps the timestamp and cache type; the types go through CrewTypeUtils.copyTypes. Null
        // in gives null out.
        if (original != null) {
            List crewTypes = CrewTypeUtils.copyTypes(original.getCrewTypes());
            ListCrewTypes listCrewTypes = new ListCrewTypes(original.getTimestamp(), crewTypes);
            listCrewTypes.setCacheType(original.getCacheType());
            return listCrewTypes;
        } else {
            return null;
        }
    }

    public List getNonSpecialTypeIds() {
        // Ids of every non-null, non-JaldaTo entry of the processed copy; an empty list, never
        // null, when nothing is loaded.
        List<Integer> result = new ArrayList();
        ListCrewTypes listCrewTypes = getCrewTypes();
        if (listCrewTypes == null) {
            return result;
        }

        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType crewType : crewTypes) {
                if (crewType != null && !crewType.isJaldaTo()) {
                    result.add(crewType.getCrewTypeId());
                }
            }
        }

        return result;
    }

    public void resetRepository() {
        repository.reset();
    }

    public CrewType getCrewType(int typeId) {
        return getCrewTypeById(typeId);
    }

    /** Crew types for a taxi order, that is besides the special transport ones. */
    public boolean hasOrderCrewTypes() {
        return hasNormalCrewTypes();
    }

    public CrewType getCrewTypeById(int typeId) {
        // Searches the raw stored list; getCrewTypeFromList searches the processed copy instead.
        return CrewTypeUtils.findById(repository.getStored(), typeId);
    }

    public void applyHiddenCrewType() {
        // findHiddenCrewType(null) returns null when no hidden type fits, and that null is what
        // applyHidden then gets.
        CrewTypeUtils.applyHidden(findHiddenCrewType(null));
    }

    public BehaviorSubject getPrimaryCache() {
        return primaryCache;
    }

    public CrewType createBusesCrewType() {
        // A new placeholder with id 0 and an empty name. getCurrentCrewTypeId also returns 0 when
        // no type is current.
        CrewType crewType = new CrewType();
        crewType.setCrewTypeId(0);
        crewType.setName("");
        crewType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
        return crewType;
    }

    public void setCombinedOrdersEnabled(boolean enabled) {
        combinedOrdersEnabled = enabled;
    }

    public CrewType getCrewTypeFromList(int crewTypeId) {
        return CrewTypeUtils.findById(getCrewTypes(), crewTypeId);
    }

    public void setOfflineMode(boolean offlineMode) {
        // The static field is written through the instance, so the value outlives resetInstance;
        // the store gets it too.
        this.offlineMode = offlineMode;
        repository.setOfflineMode(offlineMode);
    }

    public ListCrewTypes getCrewTypes() {
        // Each call refreshes the name map from the raw list and replaces cachedCrewTypes as a
        // side effect, then returns a new ListCrewTypes built by copyCrewTypes.
        ListCrewTypes stored = repository.getStored();
        cacheCrewTypeNames(stored);
        ListCrewTypes listCrewTypes = CrewTypeUtils.process(stored, false);
        cachedCrewTypes = toTypeList(listCrewTypes);
        return copyCrewTypes(listCrewTypes);
    }

    private List toTypeList(ListCrewTypes processed) {
        return processed != null
                ? CrewTypeUtils.collectTypes(processed.getCrewTypes())
                : null;
    }

    public void setDefaultCrewType(CrewType defaultCrewType) {
        this.defaultCrewType = defaultCrewType;
    }

    public List<CrewType> getCrewTypes(boolean includeMenu) {
        return getRawCrewTypes(includeMenu);
    }

    public List<CrewType> getRawCrewTypes(boolean includeMenu) {
        // Null when filterRaw gives null; includeMenu is passed through as is.
        ListCrewTypes typesList = CrewTypeUtils.filterRaw(repository.getStored(), includeMenu);
        return typesList == null ? null : typesList.getCrewTypes();
    }

    public void setCacheType(CacheableData.CacheDataType cacheType) {
        // Sets the cache type on the raw stored list, then saves it back to the store; save is
        // called even when the list is null.
        ListCrewTypes listCrewTypes = this.getRawCache();
        if (listCrewTypes != null) {
            listCrewTypes.setCacheType(cacheType);
        }

        repository.save(listCrewTypes);
    }

    public List getSupportedCrewTypes() {
        return CrewTypeUtils.getSupportedTypes();
    }

    public void setCrewTypeSelected(boolean isSelected) {
        crewTypeSelected = isSelected;
    }

    public CrewType findHiddenCrewType(CrewType crewType) {
        // Reads the store of the current singleton through getInstance. No stored list, or an
        // empty one, returns the argument unchanged.
        ListCrewTypes listCrewTypes = getInstance().repository.getStored();
        if (listCrewTypes == null) {
            return crewType;
        }

        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            // With no current client, the first entry comes back whether it is hidden or not.
            if (currentClient == null) {
                return crewTypes.get(0);
            }

            List<Integer> availableCrewGroups = currentClient.getCrewGroupsFilter();
            // A client with a group filter gets the first hidden type whose id is in it: filter
            // [5, 7] with hidden ids 3 and 7 gives 7. Without a filter, the first hidden type
            // wins.
            if (availableCrewGroups != null && !availableCrewGroups.isEmpty()) {
                for (CrewType crewType2 : crewTypes) {
                    if (crewType2 != null && crewType2.isHidden() && availableCrewGroups.contains(crewType2.getCrewTypeId())) {
                        return crewType2;
                    }
                }
            } else {
                for (CrewType crewType2 : crewTypes) {
                    if (crewType2 != null && crewType2.isHidden()) {
                        return crewType2;
                    }
                }
            }
        }

        // Nothing matched, so the caller's fallback comes back, which may be null.
        return crewType;
    }

    public void selectCrewType(CrewType crewType) {
        // Marks the crew type as chosen and raises crewTypeChanged for the map, then makes it
        // current in the store; the selectedCrewType field is not touched.
        setCrewTypeSelected(true);
        crewTypeChanged = true;
        repository.setCurrentCrewType(crewType);
        UncreatedOrderTemplate uncreatedOrderTemplate = UncreatedOrderTemplate.getInstance();
        if (uncreatedOrderTemplate != null) {
            // The order template gets every non-null type except JaldaTo ones.
            if (crewType != null && !crewType.isJaldaTo()) {
                uncreatedOrderTemplate.setCrewType(crewType);
            }
        }
    }

    public CrewType pickCrewType(List preferredIds) {
        return repository.pick(preferredIds);
    }

    public void selectCrewTypeById(int crewTypeId) {
        // A type found in the raw stored list is selected in full. Otherwise the store restores
        // its selection from the processed copy, with false, and crewTypeSelected stays unchanged.
        CrewType foundType = getCrewTypeById(crewTypeId);
        if (foundType != null) {
            selectCrewType(foundType);
        } else {
            ListCrewTypes listCrewTypes = getCrewTypes();
            repository.restoreSelection(listCrewTypes, false);
        }
    }

    /** A bundle order is made with the special transport type, when the client may use it. */
    public void selectBundleCrewType() {
        CrewType jaldaToType = getJaldaToType(ClientInfoRepository.getInstance().getCurrentClient());
        // Does nothing for a client that may not use JaldaTo; bundle mode is set only after the
        // selection.
        if (jaldaToType != null) {
            selectCrewType(jaldaToType);
            setBundleMode(true);
        }
    }

    public void selectDefaultCrewType() {
        if (defaultCrewType != null) {
            selectCrewType(defaultCrewType);
        }
    }

    public void setBundleMode(boolean bundleMode) {
        this.bundleMode = bundleMode;
    }

    public void setCrewTypesChanged(boolean crewTypesChanged) {
        this.crewTypesChanged = crewTypesChanged;
    }

    /** The crew types changed elsewhere (another client or city): the list is to be loaded again. */
    public boolean isReloadPending() {
        return crewTypesChanged;
    }

    public void setReloadPending(boolean reloadPending) {
        setCrewTypesChanged(reloadPending);
    }

    /** Loads the crew types again in the background; the loaded list replaces the stored one. */
    public void reload() {
        // The cache branch of loadCrewTypes has already run on the calling thread before
        // subscribeOn applies, so only the network load moves to the io scheduler.
        loadCrewTypes()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(types -> ErrorLogger.getInstance().log(CrewTypeRepository.class, "LOADING", "reloaded"),
                        error -> ErrorLogger.getInstance().logError((Throwable) error));
    }

    /** The current crew type carries goods, not passengers. */
    public boolean isDeliveryType() {
        CrewType currentCrewType = getCurrentCrewType();
        return currentCrewType != null && currentCrewType.isDeliveryType();
    }

    /** A delivery type was dropped for a new order, so the delivery settings start over. */
    public void setDeliveryTypeReset(boolean deliveryTypeReset) {
        this.deliveryTypeReset = deliveryTypeReset;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
        // The type the client picks is the order's crew type from now on.
        repository.setCurrentCrewType(selectedCrewType);
    }

    public CrewType getDefaultCrewType() {
        return defaultCrewType;
    }

    /** The crew type of highest priority: the first in the crew types' sort order; null with none. */
    public CrewType getMostPrioritePass() {
        // Sorts a new list, so the stored list's order stays as it is. Example: types ranked 3, 1,
        // 2 by the comparator give the one ranked 1.
        List<CrewType> stored = getCrewTypes(false);
        List<CrewType> types = stored != null ? new ArrayList<>(stored) : new ArrayList<>();
        if (types.isEmpty()) {
            return null;
        }
        Collections.sort(types, CrewTypeUtils.comparator());
        return types.get(0);
    }

    public void clearCrewTypeStorage() {
        CrewTypeUtils.clearStorage();
    }

    public ListCrewTypes getRawCache() {
        return repository.getStored();
    }

    public List getSpecialCrewTypes() {
        if (cachedSpecialTypes != null) {
            return cachedSpecialTypes;
        }
        List<CrewType> filtered = CrewTypeUtils.filterSpecial(getCrewTypes());
        if (filtered != null && !filtered.isEmpty()) {
            Collections.sort(filtered, CrewTypeUtils.comparator());
            cachedSpecialTypes = filtered;
        }
        return filtered;
    }

    public void resetCurrentCrewTypes() {
        repository.resetCurrentCrewTypes();
    }

    public List getCachedCrewTypes() {
        // Before any getCrewTypes call, a new empty list comes back, not null.
        return cachedCrewTypes != null
                ? cachedCrewTypes
                : new ArrayList<>();
    }

    public CrewType getCurrentCrewType() {
        return repository.getCurrentCrewType();
    }

    public int getCurrentCrewTypeId() {
        // 0 stands for no current type.
        return repository.getCurrentCrewType() != null
                ? repository.getCurrentCrewType().getCrewTypeId()
                : 0;
    }

    // The crew screen may put another crew type in place of the chosen one; restoreCrewType brings
    // the chosen one back.
    private boolean crewTypeOverridden;
    private CrewType crewTypeBeforeOverride;

    public boolean isCrewTypeOverridden() {
        return crewTypeOverridden;
    }

    public void setCrewTypeOverridden(boolean overridden) {
        // The pick before the override is remembered only on a false-to-true change, so a second
        // true keeps the first one. Setting false keeps it until restoreCrewType.
        if (overridden && !crewTypeOverridden) {
            crewTypeBeforeOverride = selectedCrewType;
        }
        crewTypeOverridden = overridden;
    }

    public void restoreCrewType() {
        // Goes through setSelectedCrewType, so the store's current type changes too; the saved
        // type is cleared, so a second call does nothing.
        if (crewTypeBeforeOverride != null) {
            setSelectedCrewType(crewTypeBeforeOverride);
            crewTypeBeforeOverride = null;
        }
    }

    // ---- Asked by the main menu panel and its crew type list ----

    private boolean clientChanging;

    /** The current client is being switched; the crew types are reloaded for the new one. */
    public void setClientChanging(boolean clientChanging) {
        this.clientChanging = clientChanging;
    }

    public boolean hasCrewTypes(boolean selectionEnabled) {
        // False whenever selection is disabled, whatever is stored.
        return selectionEnabled && hasCrewTypes();
    }

    public boolean shouldShowCrewTypes(boolean orderAllowed) {
        // Needs an allowed order, stored types, and at least one non-special type that is not
        // hidden or JaldaTo.
        return orderAllowed && hasCrewTypes() && !hasNoVisibleTypes();
    }

    public boolean isLoaded() {
        // Checks the raw stored list, while isLoading checks the processed one.
        return repository.getStored() != null;
    }

    /** The crew types panel takes its extra height: there is a row of super groups above the types. */
    public boolean isExtraHeightMode() {
        return hasCrewTypeGroups();
    }

    /** The crew types come with group details (super groups) to show. */
    public boolean isDetailsShown() {
        return hasCrewTypeGroups();
    }

    /** The current crew type has requirements to choose. */
    public boolean hasRequirements() {
        CrewType current = getCurrentCrewType();
        return current != null && !CollectionUtils.isEmpty(RequirementsManager.getInstance().getRequirementsFor(current));
    }

    /** With tariff selection only ordinary (not special transport) types count. */
    public boolean hasVisibleCrewTypes(boolean tariffSelection) {
        return tariffSelection ? hasSelectableType(false) : CrewTypeUtils.hasVisible(getCrewTypes());
    }

    public boolean hasBusCrewTypes() {
        // Walks getAllCrewTypes and stops at the first bus.
        for (CrewType type : getAllCrewTypes()) {
            if (type.isBusType()) {
                return true;
            }
        }
        return false;
    }

    /** Every crew type, never null. */
    public List<CrewType> getAllCrewTypes() {
        ListCrewTypes list = getCrewTypes();
        return CrewTypeUtils.collectTypes(list != null ? list.getCrewTypes() : null);
    }

    public CrewType getClientSpecialCrewType(ClientInfo clientInfo) {
        return getJaldaToType(clientInfo);
    }

    /** sorted: in the repository's order (see getSpecialCrewTypes()); otherwise as listed. */
    public List getSpecialCrewTypes(boolean sorted) {
        return sorted ? getSpecialCrewTypes() : CrewTypeUtils.filterSpecial(getCrewTypes());
    }

    public List<CrewType> getSuperGroups() {
        return CrewTypeUtils.getGroups(getCrewTypes());
    }

    public List<CrewType> getSpecialSuperGroups() {
        // JaldaTo entries among the super groups of the processed list.
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : getSuperGroups()) {
            if (type.isJaldaTo()) {
                result.add(type);
            }
        }
        return result;
    }

    /** The super group entry a type stands in (the type itself when it is one); null if none. */
    public CrewType getSuperGroupOf(CrewType crewType) {
        if (crewType == null || crewType.isSuperGroup()) {
            return crewType;
        }
        for (CrewType group : getSuperGroups()) {
            // Matched by name through TextUtils.equals, where two null names count as equal, so a
            // type without a super group name can match a group without a name.
            if (TextUtils.equals(group.getName(), crewType.getSuperGroupName())) {
                return group;
            }
        }
        return null;
    }

    /** The types of a super group. */
    public List<CrewType> getSuperGroupCrewTypes(CrewType superGroup) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : getAllCrewTypes()) {
            // A null super group gives an empty list; group entries themselves are left out.
            if (!type.isSuperGroup() && superGroup != null
                    && TextUtils.equals(type.getSuperGroupName(), superGroup.getName())) {
                result.add(type);
            }
        }
        return result;
    }

    /** Special transport types; with a super group, only those standing in it. */
    public List<CrewType> getJaldaToTypes(CrewType superGroup) {
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : getAllCrewTypes()) {
            // With a null super group, every JaldaTo type that is not a group entry is returned.
            if (type.isJaldaTo() && !type.isSuperGroup() && (superGroup == null
                    || TextUtils.equals(type.getSuperGroupName(), superGroup.getName()))) {
                result.add(type);
            }
        }
        return result;
    }

    /** Ordinary types outside any named super group (the default group). */
    public List<CrewType> getUsualCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : getAllCrewTypes()) {
            // Leaves out JaldaTo types, group entries and every type inside a super group.
            if (!type.isJaldaTo() && !type.isSuperGroup() && !type.isInSuperGroup()) {
                result.add(type);
            }
        }
        return result;
    }

    // --- What the map shows for the current crew type ---

    /** Set when another crew type is selected; the map clears it once its markers follow. */
    private boolean crewTypeChanged;
    /** Set with setResetRequired; the map clears it once it has reset its markers. */
    private boolean mapResetRequired;

    public boolean isCrewTypeChanged() {
        return crewTypeChanged;
    }

    public void setCrewTypeChanged(boolean changed) {
        this.crewTypeChanged = changed;
    }

    public boolean isMapResetRequired() {
        return mapResetRequired;
    }

    public void setMapResetRequired(boolean required) {
        this.mapResetRequired = required;
    }

    public void selectCrewType(int crewTypeId) {
        // Goes by id through selectCrewTypeById, which may restore the store's selection instead
        // of selecting.
        selectCrewTypeById(crewTypeId);
    }

    public int getSelectedCrewGroupId() {
        return getCurrentCrewTypeId();
    }

    private boolean isCurrentPartnerType() {
        // Checks the type's own partner flag, while isPartnerGroup checks its group property;
        // hidesAddresses and hidesAddressesOnMap differ only in that.
        CrewType crewType = getCurrentCrewType();
        return crewType != null && crewType.isPartnerType();
    }

    /** Buses are drawn as plain vehicles, without crew details. */
    public boolean isSimplifiedMode() {
        return isBusesSelected();
    }

    /** A partner's order is made on the partner's side: the map shows no order addresses. */
    public boolean hidesAddresses() {
        return isCurrentPartnerType();
    }

    /** Nor for a type of a partners' group. */
    public boolean hidesAddressesOnMap() {
        return isPartnerGroup();
    }

    /** A bus goes along its route: the addresses are shown once a route is chosen. */
    public boolean requiresRoute() {
        return isBusesSelected();
    }

    public boolean isTrucksSelected() {
        CrewType crewType = getCurrentCrewType();
        // Same test as isDeliveryType.
        return crewType != null && crewType.isDeliveryType();
    }

    /** A partner's crews are not tracked: no crew track, order track or routes are drawn. */
    public boolean isTrackingDisabled() {
        return isCurrentPartnerType();
    }

    /**
     * This and the four members below all follow isCurrentPartnerType, so they change together.
     */
    public boolean isOrderTrackDisabled() {
        return isCurrentPartnerType();
    }

    public boolean hidesOrderTrack() {
        return isCurrentPartnerType();
    }

    public boolean hidesCrewTrack() {
        return isCurrentPartnerType();
    }

    public boolean isRouteDisplayDisabled() {
        return isCurrentPartnerType();
    }

    public boolean hidesRouteToSource() {
        return isCurrentPartnerType();
    }
}
