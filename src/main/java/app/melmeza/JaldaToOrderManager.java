/*
 * Keeps the client-side state of special-transport ordering in one process-wide instance: the
 * draft order being composed, a cache of created orders keyed by id with a selected id, a map from
 * bundles to their orders with a selected bundle and order, and the loaded work types and
 * transport choice. Synchronous methods read or change these fields directly. The Single,
 * Completable and Flowable methods call JaldaToManager or JaldaToLoader when subscribed, then
 * merge the server's answer back into the same fields. Many public methods are alternative names
 * that forward to one implementation. Polling streams re-query every 10 seconds and replace the
 * caches on each tick. Methods that act on the current order or bundle give null, empty lists or a
 * parameter error until an order id or bundle id has been selected.
 */
package app.melmeza;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import crews.CrewRepository;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.polls.PollsRepository;
import profile.ProfileResponse;
import rating.AppRatingManager;
import requirements.RequirementsManager;
import app.settings.CrewTypeRepository;
import storage.BlockedOrdersStorage;
import time.TimeProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.order_provider.internal.TimeUtils;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.SequenceCounter;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToCache;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToFlags;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToLoader;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToUtils;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderStateInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Single shared instance obtained through getInstance; the constructor is private, so every screen
 * reads and writes the same fields. Some writes take the class-object lock; most fields are read
 * and written without it.
 */
public class JaldaToOrderManager {

    /**
     * Volatile so that the double-checked locking in getInstance cannot hand out a reference to an
     * instance whose construction other threads do not yet see.
     */
    private static volatile JaldaToOrderManager instance;
    /**
     * Metres; getSearchRadius returns it only while special-transport mode is active and returns 0
     * otherwise.
     */
    private static final int SPECIAL_SEARCH_RADIUS = 5000;
    /**
     * Work types filled by loadWorkTypes; once it holds a non-empty list, loadWorkTypes answers
     * from it without another request. filterWorkTypes, getCurrentWorkType and
     * getWorkTypeForBundle all match against this list by id.
     */
    private List workTypes;
    private WorkType selectedWorkType;
    /**
     * Whether special-transport mode is on; changed only through setActiveState, which also clears
     * the selected work type or the destination addresses when the value flips.
     */
    private boolean active;
    /**
     * Transport choice last stored by setBundle; createBundle refuses to run while it is null and
     * sends it with the new bundle.
     */
    private CarsForOrderBundle transportBundle;
    /**
     * Set when the client's add or remove left the transport list empty; setBundle then clears the
     * items of a freshly loaded bundle so the emptied choice survives a reload.
     */
    private boolean transportItemsEmpty;
    /**
     * Selected bundle; buildOrdersMap and updateBundleCache re-find it by orderBundleId in the
     * merged map on every load, so it becomes null when that id is no longer present.
     */
    private OrderBundle orderBundle;
    /**
     * Selected order inside the selected bundle; re-found by JaldaToUtils.findSpecialOrder after
     * each merge of bundle orders. Cancelling, connecting to the driver and finishing a special
     * order all act on it.
     */
    private JaldaToOrder jaldaToOrder;
    /**
     * Id of the selected bundle, set through setOrderBundleId or after a successful createBundle;
     * 0 means none and is what resetOrderState restores.
     */
    private long orderBundleId;
    /**
     * Cache filled by loadBundlesHistory; a non-empty list is returned as is unless forceReload
     * clears it first.
     */
    private List requirementsList;
    private JaldaToOrder order;
    private BundlesHistoryItem bundlesHistoryItem;
    private boolean bundleSaved;
    /**
     * Filled by loadBundleDetails with the list the server returns for one bundle.
     */
    private List requirementStates;
    /**
     * Key of the current order in ordersById; any value of 0 or less makes getCurrentOrder return
     * null.
     */
    private long orderId;
    private long timestamp;
    private long requestDuration;
    /**
     * Departure time text; while it is null getDepartureTime builds one from server time instead.
     */
    private String departureTime;
    /**
     * Holds the last result given to setCoordinatesFound, true when the crew's coordinates were
     * present.
     */
    private boolean noCoordinates;
    /**
     * Count of consecutive state updates without crew coordinates; reset to 0 by the first update
     * that has them.
     */
    private int retryCount;
    /**
     * Becomes true in resetOrderState and is otherwise changed only by setCleared.
     */
    private boolean cleared = false;
    /**
     * Emits each loaded transport bundle that passes isBundleValid; invalid bundles are still
     * stored but not emitted.
     */
    private final PublishSubject bundleDispatcher = PublishSubject.create();
    /**
     * Sent as need_custom_validate in every order update body built by buildUpdateJson.
     */
    private boolean needCustomValidate = true;
    /**
     * True from the moment observeStatus is subscribed until resetLoading; nothing else clears it.
     */
    private boolean sendingOrder;
    /**
     * The order whose work was started from this device; 0 means none.
     */
    private long startedOrderId;
    /**
     * Bundle to its orders; each merge assigns a new map returned by JaldaToUtils, so callers
     * holding the old reference keep stale data. Lookups use the selected orderBundle object as
     * the key.
     */
    private ConcurrentHashMap bundleRequirements = new ConcurrentHashMap<>();
    /**
     * Performs every network call of this class; the private helpers below are thin wrappers
     * around it.
     */
    private final JaldaToManager manager = new JaldaToManager();
    /**
     * Supplies a new number to each bundle history request through nextSequence.
     */
    private final SequenceCounter sequence = new SequenceCounter();
    /**
     * Order being composed; replaced with a fresh instance after a successful createOrder and when
     * bundle creation mode is entered, so setters always act on the current draft.
     */
    private JaldaToOrderParams draftOrder = new JaldaToOrderParams();
    /**
     * Created orders keyed by Long order id; loaders swap in whole new maps, while single-order
     * changes use put, replace or remove on the current map.
     */
    private volatile HashMap ordersById = new HashMap<>();

    private JaldaToOrderManager() {}

    /**
     * Lazily creates the instance; the second null check under the lock stops two threads that
     * both saw null from creating two instances.
     */
    public static JaldaToOrderManager getInstance() {
        if (instance == null) {
            synchronized (JaldaToOrderManager.class) {
                if (instance == null)
                    instance = new JaldaToOrderManager();
            }
        }

        return instance;
    }

    /**
     * True when the store holds an entry for the current order's id and the signed-in login; with
     * no current order or an empty login the store is not consulted and the result is false.
     * saveOrderNote writes such entries.
     */
    public boolean isOrderCached() {
        JaldaToOrder2 order = getCurrentOrder();
        String userLogin = LocationProvider.getInstance().getLogin();

        if (order != null && !TextUtils.isEmpty(userLogin)) {
            String id = String.valueOf(order.getId());
            return BlockedOrdersStorage.contains(id, userLogin);
        }

        return false;
    }

    public OrderBundle getOrderBundle() {
        return orderBundle;
    }

    public List getRequirementsList() {
        return requirementsList;
    }

    public BundlesHistoryItem getBundlesHistoryItem() {
        return bundlesHistoryItem;
    }

    public JaldaToOrder getJaldaToOrder() {
        return jaldaToOrder;
    }

    public JaldaToOrder getOrder() {
        return order;
    }

    public List getRequirementStates() {
        return requirementStates;
    }

    /**
     * Keys come from the static JaldaToCache, shared beyond this instance and changed by
     * addBundleKey and clearBundleKeys.
     */
    public Set getBundleKeys() {
        return JaldaToCache.getKeys();
    }

    /**
     * Falls back to the current device time when there is no draft.
     */
    public Date getDepartureDate() {
        if (draftOrder != null)
            return draftOrder.getDate();

        return new Date();
    }

    public TaxophoneTimeZone getTimezone() {
        if (draftOrder != null)
            return draftOrder.getTimezone();

        return TaxophoneTimeZone.CURRENT;
    }

    /**
     * Reads the value saveOrderNote stored for the current order's id and login; with no current
     * order the result is the empty string.
     */
    public String getOrderNote() {
        JaldaToOrder2 jaldaToOrder2 = getCurrentOrder();
        String note = "";

        if (jaldaToOrder2 != null) {
            String userLogin = LocationProvider.getInstance().getLogin();
            note = BlockedOrdersStorage.get(String.valueOf(jaldaToOrder2.getId()), userLogin);
        }

        return note;
    }

    public HashMap getOrdersById() {
        return ordersById;
    }

    /**
     * Looks up ordersById with the long id boxed to Long, matching the Long keys the loaders put
     * in; returns null while no order is selected.
     */
    public JaldaToOrder2 getCurrentOrder() {
        if (orderId > 0) {
            if (ordersById != null)
                return (JaldaToOrder2) ordersById.get(orderId);
        }

        return null;
    }

    public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleRequirementsMap() {
        return bundleRequirements;
    }

    /**
     * When both the given list and the client's type filter are non-empty, the result is built
     * from the stored workTypes, keeping those whose id is in the filter. For example, stored
     * types with ids 1, 2 and 3 and a filter of 2 and 3 give types 2 and 3. In every other case
     * the given list comes back unchanged.
     */
    public List filterWorkTypes(List data) {
        ClientInfo userInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (userInfo != null && workTypes != null) {
            List<Integer> adminFilter = userInfo.getCrewOrderBundleTypeFilter();

            if (data != null && !data.isEmpty() && !adminFilter.isEmpty()) {
                List ret = new ArrayList<>();

                for (WorkType workType : (List<WorkType>) workTypes) {
                    if (workType != null && adminFilter.contains(workType.getId()))
                        ret.add(workType);
                }

                return ret;
            }
        }

        return data;
    }

    public List getFilteredWorkTypes() {
        return filterWorkTypes(workTypes);
    }

    /**
     * Linear search of the loaded work types for the one whose id equals the selected bundle's
     * type id; null when nothing is selected or loaded.
     */
    public WorkType getCurrentWorkType() {
        if (orderBundle != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType it : (List<WorkType>) workTypes) {
                if (it != null && it.getId() == orderBundle.getTypeId()) {
                    return it;
                }
            }
        }

        return null;
    }

    public WorkType getWorkTypeForBundle(OrderBundle bundle) {
        if (bundle != null && workTypes != null && !workTypes.isEmpty()) {
            for (WorkType it : (List<WorkType>) workTypes) {
                if (it != null && it.getId() == bundle.getTypeId()) {
                    return it;
                }
            }
        }

        return null;
    }

    public int getOrdersCount() {
        return ordersById != null ? ordersById.size() : 0;
    }

    public WorkType getSelectedWorkType() {
        return selectedWorkType;
    }

    public CarsForOrderBundle getTransportBundle() {
        return transportBundle;
    }

    public TaxophoneTimeZone getBundleDepartureTimezone() {
        if (orderBundle != null)
            return orderBundle.getDepartureTimezone();

        return null;
    }

    /**
     * Always returns a list: an empty new one when the map is empty, no bundle is selected or the
     * bundle has no entry. A found list is the cached one itself, so changes made by the caller
     * show up in the cache.
     */
    public List getCurrentBundleOrders() {
        if (bundleRequirements.isEmpty())
            return new ArrayList<>();

        OrderBundle bundle = orderBundle;

        if (bundle == null)
            return new ArrayList<>();

        List list = (List) bundleRequirements.get(bundle);
        return list == null ? new ArrayList<>() : list;
    }

    public void setOrder(JaldaToOrder order) {
        this.order = order;
    }

    public void setOrderBundle(OrderBundle orderBundle) {
        this.orderBundle = orderBundle;
    }

    public void setJaldaToOrder(JaldaToOrder jaldaToOrder) {
        this.jaldaToOrder = jaldaToOrder;
    }

    public void setDraftOrderStartTime(Date startTime) {
        if (draftOrder != null)
            draftOrder.setDate(startTime);
    }

    public void setDraftOrderId(long id) {
        if (draftOrder != null)
            draftOrder.setId(id);
    }

    public void setDraftOrderIsDraft(boolean isDraft) {
        if (draftOrder != null)
            draftOrder.setDraft(isDraft);
    }

    public void setDraftOrderIsRouteRequired(boolean isRouteRequired) {
        if (draftOrder != null)
            draftOrder.setRouteRequired(isRouteRequired);
    }

    public void setDraftOrderPriority(int priority) {
        if (draftOrder != null)
            draftOrder.setPriority(priority);
    }

    public void setDraftOrderCount(int count) {
        if (draftOrder != null)
            draftOrder.setCount(count);
    }

    public void setDraftOrderDuration(int duration) {
        if (draftOrder != null)
            draftOrder.setDuration(duration);
    }

    public void setDraftOrderComment(String comment) {
        if (draftOrder != null)
            draftOrder.setComment(comment);
    }

    /**
     * Negative limits are ignored and the draft keeps its previous limit.
     */
    public void setDraftOrderLimit(int limit) {
        if (draftOrder != null && limit >= 0)
            draftOrder.setLimit(limit);
    }

    public void setDraftOrderCrewInfo(CrewInfo crewInfo) {
        if (draftOrder != null)
            draftOrder.setCrewInfo(crewInfo);
    }

    public int getDraftCount() {
        if (draftOrder != null)
            return draftOrder.getCount();

        return 0;
    }

    public JaldaToOrderParams getDraftOrder() {
        return draftOrder;
    }

    /**
     * Prefers the crew of the current created order; only when none is selected does it fall back
     * to the crew picked for the draft.
     */
    public CrewInfo getCrewInfo() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder != null) {
            return currentOrder.getCrewInfo();
        } else {
            if (draftOrder != null) {
                return draftOrder.getCrewInfo();
            }
        }

        return null;
    }

    public void setBundlesHistoryItem(BundlesHistoryItem bundlesHistoryItem) {
        this.bundlesHistoryItem = bundlesHistoryItem;
    }

    // ---- The names the special transport screens use ----

    public void clearDraftUuid() {
        clearDraftOrderUuid();
    }

    public Single loadBundleByIdAsync(long bundleId) {
        return fetchBundleById(bundleId);
    }

    public Single loadSpecialBundlesAsync() {
        return fetchSpecialBundles();
    }

    @SuppressWarnings("unchecked")
    public Single<List<Calendar>> getAvailableDates() {
        return (Single<List<Calendar>>) loadAvailableDates();
    }

    @SuppressWarnings("unchecked")
    public Single<List<JaldaToOrder>> getBundleOrders(long bundleId) {
        return (Single<List<JaldaToOrder>>) loadBundleOrders(bundleId);
    }

    /** Polls the bundles of the day every 10 s, as observeOrdersByDate does. */
    @SuppressWarnings("unchecked")
    public Flowable<List<CreatedBundle>> getSimpleBundles(Date date, String activeOnly) {
        return (Flowable<List<CreatedBundle>>) observeOrdersByDate(date, activeOnly);
    }

    public HashMap getSimpleBundlesMap() {
        return getOrdersById();
    }

    public int getBundlesCount() {
        return getOrdersCount();
    }

    /** Loads the active orders into the cache; gives true once they are stored. */
    public Single<Boolean> syncBundles() {
        // An error from loadActiveOrders, such as an unauthorised user, reaches the subscriber as
        // an error rather than as false.
        return loadActiveOrders().toSingleDefault(Boolean.TRUE);
    }

    /** The special order is the current order of the bundle. */
    public JaldaToOrder2 getSpecialOrder() {
        return getCurrentOrder();
    }

    public boolean hasSpecialOrder() {
        return getCurrentOrder() != null;
    }

    public void saveOrder(JaldaToOrder2 order) {
        replaceCurrentOrder(order);
    }

    public void setCurrentOrder(JaldaToOrder2 order) {
        replaceCurrentOrder(order);
    }

    public void setSelectedOrderId(long orderId) {
        setOrderId(orderId);
    }

    public void setSelectedBundleId(long bundleId) {
        setOrderBundleId(bundleId);
    }

    public void reset() {
        resetOrderState();
    }

    public boolean isOrderCreationEnabled() {
        return canOrderBeCreated();
    }

    public boolean isJaldaToActive() {
        return isActive();
    }

    public void setJaldaToMode(boolean enabled) {
        setActiveState(enabled);
    }

    /**
     * setShowBundles, setJaldaToMode and setJaldaToSelected all end in setActiveState, so they
     * share one flag and its side effects.
     */
    public void setShowBundles(boolean showBundles) {
        setActiveState(showBundles);
    }

    public OrderBundle getActiveBundles() {
        return getOrderBundle();
    }

    public JaldaToOrder2 getActiveBundleState() {
        return getCurrentOrder();
    }

    public boolean isJaldaToMode() {
        return isActive();
    }

    public void setJaldaToSelected(boolean selected) {
        setActiveState(selected);
    }

    public boolean isJaldaToSelected() {
        return isActive();
    }

    public boolean isJaldaToEnabled() {
        return JaldaToFlags.isJaldaToEnabled();
    }

    public boolean isAvailable() {
        return isJaldaToAvailable();
    }

    public WorkType getWorkType() {
        return getSelectedWorkType();
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return getBundleDepartureTimezone();
    }

    public List<JaldaToOrder> getCurrentRequirements() {
        return getCurrentBundleOrders();
    }

    public void clearCache() {
        clearOrdersCache();
    }

    public void removeBundleFromCache() {
        removeCurrentBundle();
    }

    public void setDraftComment(String comment) {
        setDraftOrderComment(comment);
    }

    public void setDraftCount(int count) {
        setDraftOrderCount(count);
    }

    public void setDraftDate(Date date) {
        setDraftOrderStartTime(date);
    }

    public void setDraftLimit(int limit) {
        setDraftOrderLimit(limit);
    }

    public void setDraftFlag(boolean isDraft) {
        setDraftOrderIsDraft(isDraft);
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        setDraftOrderCrewInfo(crewInfo);
    }

    /** The crew picked in the crew dialog for the draft order. */
    public void setCrew(CrewInfo crew) {
        setCrewInfo(crew);
    }

    /** The client confirmed the picked crew before the order is created. */
    public void setCrewConfirmed(boolean crewConfirmed) {
        // Only stored; the order creation path in this class does not read it.
        this.crewConfirmed = crewConfirmed;
    }

    private boolean crewConfirmed;

    @SuppressWarnings("unchecked")
    public Single<CarsForOrderBundle> loadCarsForOrderAsync() {
        return loadTransportBundle();
    }

    @SuppressWarnings("unchecked")
    public Single<List<WorkType>> loadWorkTypesAsync() {
        return loadWorkTypes();
    }

    public Single loadBundleDetailsAsync(long bundleId) {
        return loadBundleDetails(bundleId);
    }

    public Flowable loadBundleStatesAsync() {
        return observeBundleOrders();
    }

    public Single createBundleAsync() {
        return createBundle();
    }

    public Single validateOrderAsync() {
        return confirmBundle();
    }

    /** The orders of one bundle, loaded from the server. */
    public Single<List> loadOrdersForBundle(long bundleId) {
        return loadBundleOrders(bundleId);
    }

    /** Loads the client's bundles into the cache (the push screen waits for it). */
    public Single loadOrderBundles() {
        return loadOrdersMap();
    }

    /**
     * A push told an order's new status: the followed order shows it as its local state until the
     * server's next answer.
     */
    public void updateOrderRequirements(OrderStateInfo info) {
        // Only an order already in ordersById is touched; a push for an unknown id or without a
        // status changes nothing.
        JaldaToOrder2 order = ordersById == null ? null : (JaldaToOrder2) ordersById.get(info.getOrderId());
        if (order != null && info.getStatus() != null) {
            order.setLocalState(JaldaToOrderStatus.toValue(info.getStatus()));
        }
    }

    public Single requestSpecialOrderState(String id) {
        return loadOrderState(id);
    }

    /** Cancels the selected order of the bundle. */
    public Single cancelSpecialOrder() {
        // The order and phone are captured when this is called; the cancel request itself runs
        // only when the Single is subscribed.
        JaldaToOrder specialOrder = jaldaToOrder;

        if (specialOrder == null) {
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();
        return Single.fromCallable(() -> checkSpecialOrder(specialOrder, phone));
    }

    /** Asks the server to connect the client with the driver of the selected bundle order. */
    public Completable stopTrackingAsync() {
        JaldaToOrder specialOrder = jaldaToOrder;

        if (specialOrder == null) {
            return Completable.error(new IllegalArgumentException("parameter error"));
        }

        // Runs on subscription and completes when connectToDriver returns; an exception it throws
        // becomes the Completable's error.
        return Completable.fromAction(() -> manager.connectToDriver(specialOrder));
    }

    public void setOrderCreated(boolean created) {
        setBundleSaved(created);
    }

    public void setSelectedBundle(OrderBundle bundle) {
        setOrderBundle(bundle);
    }

    public void setSelectedOrder(JaldaToOrder order) {
        setJaldaToOrder(order);
    }

    /** A simple bundle is one created order, so selecting it selects that order. */
    public void setSelectedSimpleBundleId(long bundleId) {
        setSelectedOrderId(bundleId);
    }

    public void setSpecialOrder(JaldaToOrder2 order) {
        replaceCurrentOrder(order);
    }

    public void clearSpecialOrder() {
        removeCurrentOrder();
    }

    public JaldaToOrder2 getCreatedOrder() {
        return getCurrentOrder();
    }

    public JaldaToOrderParams getNewOrderDraft() {
        return getDraftOrder();
    }

    /** The draft's duration in hours; 0 means none was entered. */
    public int getPriority() {
        return draftOrder != null ? draftOrder.getDurationHours() : 0;
    }

    public Single<OrderForStateResponse> loadOrderStateAsync(String id) {
        return loadOrderState(id);
    }

    @SuppressWarnings("unchecked")
    public Flowable<JaldaToOrder2> loadOrderStatesAsync() {
        return (Flowable<JaldaToOrder2>) observeCurrentOrderState();
    }

    public Single updateOrder(JaldaToOrder2 order) {
        return sendOrderUpdate(order);
    }

    public void setCrewId(int crewId) {
        if (draftOrder != null)
            draftOrder.setCrewId(crewId);
    }

    public void setCarId(long carId) {
        if (draftOrder != null)
            draftOrder.setCarId(carId);
    }

    public void setDriverId(int driverId) {
        if (draftOrder != null)
            draftOrder.setDriverId(driverId);
    }

    public Single updateOrderRequirements(JaldaToOrder2 order) {
        return sendOrderUpdate(order);
    }

    public Single loadBundleListAsync() {
        return loadOrdersMap();
    }

    /** Loads the transport free for a new bundle, which creating the bundle needs. */
    public Completable createOrderBundleAsync() {
        // Completes once the transport bundle is loaded and stored by setBundle; the bundle itself
        // is dropped from the stream.
        return loadTransportBundle().ignoreElement();
    }

    /**
     * A client who may order special transport but has no bundle types (the work types its bundles may have) works
     * with simple bundles: single created orders listed by day. Otherwise whole bundles are listed.
     */
    public boolean isSimpleBundlesMode() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // True only with special transport available, a known client and an empty or missing
        // bundle type filter.
        return isJaldaToAvailable() && client != null && CollectionUtils.isEmpty(client.getCrewOrderBundleTypeFilter());
    }

    public boolean hasBundles() {
        // Simple mode checks the created-orders cache; otherwise it counts the bundle-to-orders
        // map.
        return isSimpleBundlesMode() ? hasOrdersCache() : getCacheSize() > 0;
    }

    /** Loads the client's bundles and gives them as a list. */
    public Flowable<List<OrderBundle>> getBundles() {
        // The list holds the keys of the merged bundle map, so its order is whatever the
        // ConcurrentHashMap yields.
        return loadOrdersMap()
                .map(map -> (List<OrderBundle>) new ArrayList<OrderBundle>(((Map<OrderBundle, ?>) map).keySet()))
                .toFlowable();
    }

    public void resetSimpleBundles() {
        clearOrdersCache();
    }

    /**
     * Entering creation mode drops the selected bundle, its order and the transport choice, and
     * starts a new draft, so the creation screen opens with nothing selected.
     */
    public void setBundleCreationMode(boolean creationMode) {
        // Passing false does nothing; the previous selection and draft stay as they were.
        if (creationMode) {
            resetOrderState();
            resetOrderFields();
            draftOrder = new JaldaToOrderParams();
        }
    }

    /** Forgets a simple bundle (a created order) the client no longer follows. */
    public void clearBundleState(long bundleId) {
        // Also clears the selected id and the started marker if they pointed at this order, so
        // later calls do not look up an order that is gone.
        if (ordersById != null)
            ordersById.remove(Long.valueOf(bundleId));

        if (orderId == bundleId)
            orderId = 0L;

        if (startedOrderId == bundleId)
            startedOrderId = 0L;
    }

    public void removeLoadedBundle(long bundleId) {
        clearBundleState(bundleId);
    }

    public Completable cancelBundle(CreatedBundle bundle) {
        if (bundle == null) {
            return Completable.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();
        long id = bundle.getId();
        // If the order is not cached, a JaldaToOrder2 built from the id alone is sent, so
        // cancelling works without loaded details.
        JaldaToOrder2 target = ordersById != null && ordersById.get(id) != null
                ? (JaldaToOrder2) ordersById.get(id) : new JaldaToOrder2(id);
        // A false answer from the server is turned into an IOException; the cache entry is dropped
        // only after success.
        return Completable.fromAction(() -> {
                    if (!checkOrderCancellable(target, phone))
                        throw new IOException("order not canceled");
                })
                .doOnComplete(() -> clearBundleState(id));
    }

    /** The work of a simple bundle starts when its bundle is confirmed. */
    public Completable startWork(CreatedBundle bundle) {
        if (bundle == null) {
            return Completable.error(new IllegalArgumentException("parameter error"));
        }

        // The bundle id is stored as the selected bundle before confirmBundle is built and
        // subscribed.
        setOrderBundleId(bundle.getId());
        // Maps the server's Boolean to completion; false or null becomes an "unsuccessful request"
        // error.
        return confirmBundle().flatMapCompletable(confirmed -> Boolean.TRUE.equals(confirmed)
                ? Completable.complete() : Completable.error(new IOException("unsuccessful request")));
    }

    public Completable finishWork(CreatedBundle bundle) {
        if (bundle == null) {
            return Completable.error(new IllegalArgumentException("parameter error"));
        }

        long id = bundle.getId();
        // The id is read now; completeOrder runs on subscription and its exception becomes the
        // error.
        return Completable.fromAction(() -> manager.completeOrder(id));
    }

    /** Finishes the work of the current order; true once the server accepted it. */
    public Single<Boolean> finishWork() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        long id = currentOrder.getId();
        return Single.fromCallable(() -> {
            manager.completeOrder(id);
            return Boolean.TRUE;
        });
    }

    /** The crew stands at the place and the work has not been started from here yet. */
    public boolean canStartOrder() {
        JaldaToOrder2 currentOrder = getCurrentOrder();
        // startOrder records the id, which turns this false for the same order and keeps the start
        // from being offered twice.
        return currentOrder != null && currentOrder.getStatus() == JaldaToOrderStatus.CREW_AT_PLACE
                && startedOrderId != currentOrder.getId();
    }

    public boolean canFinishOrder() {
        JaldaToOrder2 currentOrder = getCurrentOrder();
        return currentOrder != null && currentOrder.getStatus() == JaldaToOrderStatus.CLIENT_INSIDE;
    }

    /**
     * Only marks the order locally; no request is sent.
     */
    public void startOrder() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder != null)
            startedOrderId = currentOrder.getId();
    }

    /**
     * Reloads the current order's state; true when the work is under way (started here or the
     * client is inside).
     */
    public Single<Boolean> loadOrderData() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        long id = currentOrder.getId();
        return Single.fromCallable(() -> getCreatedBundleStateResponse(String.valueOf(id), 0L))
                .map(response -> {
                    JaldaToOrder2 order = getCreatedOrderResponse(response);
                    // The local start marker wins even when the fresh state does not yet show the
                    // client inside.
                    return startedOrderId == id
                            || (order != null && order.getStatus() == JaldaToOrderStatus.CLIENT_INSIDE);
                });
    }

    public void resetCrewSelection() {
        // Clears both the crew and the assigned flag, so the draft no longer counts as having a
        // crew.
        if (draftOrder != null) {
            draftOrder.setCrewInfo(null);
            draftOrder.setAssigned(false);
        }
    }

    /** Creates the drafted order; isSendingOrder holds until resetLoading. */
    public Flowable<OrderForCreatingResponse> observeStatus() {
        // The flag is set on subscription but not cleared on success or error; resetLoading is the
        // only way back.
        return createOrder()
                .map(response -> (OrderForCreatingResponse) response)
                .doOnSubscribe(disposable -> sendingOrder = true)
                .toFlowable();
    }

    public boolean isSendingOrder() {
        return sendingOrder;
    }

    public void resetLoading() {
        sendingOrder = false;
    }

    public void clearDraftOrderUuid() {
        if (draftOrder != null)
            draftOrder.setUuid(null);
    }

    public void resetUuid() {
        if (draftOrder != null) {
            // Each call assigns a new random UUID, so the next creation request carries a
            // different one than the last.
            UUID uuid = UUID.randomUUID();
            draftOrder.setUuid(uuid);
        }
    }

    public void clearOrdersCache() {
        // Drops the selection as well as the cache; the new map is assigned without taking the
        // class lock that the loaders use.
        orderId = 0L;
        ordersById = new HashMap<>();
    }

    public void removeCurrentOrder() {
        if (ordersById != null) {
            // Removes the selected order and clears the selection; nothing happens when the cache
            // map is null.
            ordersById.remove(Long.valueOf(orderId));
            orderId = 0L;
        }
    }

    /**
     * Clears the transport choice and the saved flag; used after a bundle is created and when
     * creation mode starts.
     */
    private void resetOrderFields() {
        selectedWorkType = null;
        transportItemsEmpty = false;
        transportBundle = null;
        bundleSaved = false;
    }

    /**
     * Marks the state cleared and resets the work types through JaldaToUtils as well as
     * the local fields.
     */
    public void resetOrderState() {
        // Leaves the draft, the created-order cache and the transport choice untouched;
        // resetOrderFields handles the transport part.
        orderBundleId = 0L;
        jaldaToOrder = null;
        orderBundle = null;
        selectedWorkType = null;
        cleared = true;
        JaldaToUtils.resetWorkTypes(workTypes);
    }

    public void resetWorkType() {
        selectedWorkType = null;
    }

    public void resetRequirements() {
        requirementsList = null;
        order = null;
        bundlesHistoryItem = null;
        requirementStates = null;
    }

    public void resetTransport() {
        transportBundle = null;
        transportItemsEmpty = false;
    }

    /** The order's departure time changed: the free times of the transport no longer hold. */
    public void onDepartureTimeChanged() {
        clearTransportItemTimes();
    }

    /**
     * Only the start and finish times of each item are dropped; the items themselves stay.
     */
    public void clearTransportItemTimes() {
        if (transportBundle != null) {
            for (TransportItem transportItem : transportBundle.getTransportItems()) {
                if (transportItem != null) {
                    transportItem.finishTime = null;
                    transportItem.startTime = null;
                }
            }
        }
    }

    public void setOrderId(long orderId) {
        // Takes the same class lock as the loaders that swap ordersById and as
        // replaceCurrentOrder.
        synchronized (JaldaToOrderManager.class) {
            this.orderId = orderId;
        }
    }

    public void setOrderBundleId(long orderBundleId) {
        this.orderBundleId = orderBundleId;
    }

    public long getOrderBundleId() {
        return orderBundleId;
    }

    public void setWorkType(WorkType workType) {
        selectedWorkType = workType;
    }

    public void setBundleSaved(boolean saved) {
        bundleSaved = saved;
    }

    /**
     * The bundle is emitted before it is stored, so a subscriber reading getTransportBundle inside
     * onNext still sees the previous one.
     */
    private void setBundle(CarsForOrderBundle transportBundle) {
        if (isBundleValid(transportBundle)) {
            bundleDispatcher.onNext(transportBundle);
        }

        this.transportBundle = transportBundle;

        // When the client had emptied the list before, the fresh bundle's items are cleared too,
        // keeping the empty choice after a reload.
        if (transportItemsEmpty)
            transportBundle.getTransportItems().clear();
    }

    /**
     * Recomputes the empty flag after every removal, so a later setBundle knows whether to clear a
     * reloaded bundle.
     */
    public void removeTransportItem(TransportItem transportItem) {
        if (transportBundle != null) {
            List<TransportItem> items = transportBundle.getTransportItems();

            if (transportItem != null)
                items.remove(transportItem);

            transportItemsEmpty = items.isEmpty();
        }
    }

    /**
     * A type id with no matching crew type adds nothing, though the empty flag is still
     * recomputed.
     */
    public void addTransportItem(int typeId) {
        if (transportBundle != null) {
            List<TransportItem> items = transportBundle.getTransportItems();
            CrewType crewType = getCrewType(typeId);

            if (crewType != null)
                items.add(new TransportItem(crewType));
            transportItemsEmpty = items.isEmpty();
        }
    }

    /**
     * Runs only when an order is selected as well as a bundle; the bundle's whole entry, with all
     * its orders, leaves the map.
     */
    public void removeCurrentBundle() {
        if (jaldaToOrder != null) {
            OrderBundle bundle = orderBundle;

            if (bundle != null) {
                ConcurrentHashMap requirements = bundleRequirements;

                if (requirements != null)
                    requirements.remove(bundle);
            }
        }
    }

    public void addBundleKey(long key) {
        JaldaToCache.add(key);
    }

    public void clearBundleKeys() {
        JaldaToCache.clear();
    }

    @SuppressWarnings("unchecked")
    public PublishSubject<CarsForOrderBundle> getBundleDispatcher() {
        return bundleDispatcher;
    }

    /**
     * Stores the flag both on the draft and in the field that buildUpdateJson sends with updates.
     */
    public void setNeedCustomValidate(boolean needCustomValidate) {
        if (draftOrder != null)
            draftOrder.setNeedCustomValidate(needCustomValidate);
        this.needCustomValidate = needCustomValidate;
    }

    /** The draft's duration; the order's request stores it before it is built. */
    public void setDraftDuration(int duration) {
        setDraftOrderDuration(duration);
    }

    /** The tag of the order last made here; the server answers its offer price by it. */
    public String getOrderTag() {
        return app.prefs.AppPreferences.getInstance().getSession();
    }

    /** How long the last order state request took, in milliseconds. */
    public void setRequestDuration(long requestDuration) {
        this.requestDuration = requestDuration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    /**
     * With no stored time the text is built from server time minus one minute and not stored; a
     * stored time is passed through OrderHelper.adjustDepartureTime and the adjusted text replaces
     * it.
     */
    public String getDepartureTime() {
        String time = departureTime;

        if (time == null)
            return DateUtils.formatServerDate(getDefaultDepartureDate());

        return departureTime = OrderHelper.adjustDepartureTime(time);
    }

    /**
     * Map.replace changes only an existing key, so an order never added to the cache cannot be put
     * in through this method.
     */
    public void replaceCurrentOrder(JaldaToOrder2 order) {
        synchronized (JaldaToOrderManager.class) {
            if (orderId > 0 && ordersById != null)
                ordersById.replace(Long.valueOf(orderId), order);
        }
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        if (orderBundle != null)
            orderBundle.setDepartureTimezone(departureTimezone);
    }

    /**
     * Side effects run only when the value really changes: turning off drops the work type;
     * turning on removes every destination address of the uncreated order.
     */
    public void setActiveState(boolean active) {
        if (this.active != active) {
            this.active = active;

            if (!active) {
                selectedWorkType = null;
            } else {
                OrderFacade.getInstance().getUncreatedOrder().removeAllDestinationAddress();
            }
        }
    }

    /**
     * Stored under the order's id and the current login; isOrderCached and getOrderNote read the
     * same key.
     */
    public void saveOrderNote(String note) {
        JaldaToOrder2 jaldaToOrder2 = getCurrentOrder();

        if (jaldaToOrder2 != null) {
            String userLogin = LocationProvider.getInstance().getLogin();
            BlockedOrdersStorage.put(String.valueOf(jaldaToOrder2.getId()), userLogin, note);
        }
    }

    public boolean isDraftReady() {
        if (draftOrder != null)
            return draftOrder.isReady();

        return false;
    }

    public boolean isDraftEnabled() {
        if (draftOrder != null)
            return draftOrder.isEnabled();

        return false;
    }

    public boolean isDraftAvailable() {
        if (draftOrder != null)
            return draftOrder.isAvailable();

        return false;
    }

    public boolean isBundleSaved() {
        return bundleSaved;
    }

    public boolean isCleared() {
        return cleared;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True after three or more consecutive updates without crew coordinates, when the last update
     * also had none. For example, three misses in a row leave retryCount at 3 and the stored flag
     * false, which gives true.
     */
    public boolean isCoordinatesMissing() {
        return !noCoordinates && retryCount >= 3;
    }

    public int getCacheSize() {
        return bundleRequirements != null ? bundleRequirements.size() : 0;
    }

    public boolean canUseJaldaTo() {
        return JaldaToFlags.isJaldaToEnabled() && canUseJaldaToNow();
    }

    public boolean isJaldaToSupported() {
        return JaldaToFlags.isJaldaToSupported();
    }

    public boolean isJaldaToAvailable() {
        return JaldaToFlags.isJaldaToAvailable();
    }

    public boolean isBundleAvailable() {
        return JaldaToFlags.isBundleAvailable();
    }

    public boolean isBundleActive() {
        return JaldaToFlags.isBundleActive();
    }

    /**
     * With special transport available the client also needs special crew types; otherwise any
     * crew type is enough.
     */
    public boolean canUseJaldaToNow() {
        ClientInfo userInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (userInfo == null)
            return false;

        if (isJaldaToAvailable()) {
            return userInfo.isCanUseJaldaTo() && CrewTypeRepository.getInstance().hasSpecialCrewTypes();
        } else {
            return userInfo.isCanUseJaldaTo() && CrewTypeRepository.getInstance().hasCrewTypes();
        }
    }

    /**
     * A crew position of 0 latitude or 0 longitude is treated as no position.
     */
    public boolean canShowRoute() {
        JaldaToOrder2 jaldaToOrder2 = getCurrentOrder();
        return canOrderBeCreated() && jaldaToOrder2 != null && jaldaToOrder2.getCrewPosition() != null
                && jaldaToOrder2.getCrewPosition().getLatitude() != 0
                && jaldaToOrder2.getCrewPosition().getLongitude() != 0;
    }

    /**
     * Requires API 1.12 or newer, a current order in status NEW, and tracking neither stopped nor
     * missing. For example, NEW with no crew position whose id is in the order store still
     * qualifies, because an order counts as untracked only when it lacks a position and is not
     * stored.
     */
    public boolean canOrderBeCreated() {
        ApiVersion version = ApplicationProvider.getInstance().getApiVersion();

        if (version.lessThen(new ApiVersion(1, 12)))
            return false;

        JaldaToOrder2 jaldaToOrder2 = getCurrentOrder();

        if (jaldaToOrder2 == null)
            return false;

        JaldaToOrderStatus jaldaToOrderStatus = jaldaToOrder2.getStatus();
        boolean isStatusNotDefined = jaldaToOrderStatus == null;

        if (isStatusNotDefined)
            return false;

        boolean isStatusNew = jaldaToOrderStatus == JaldaToOrderStatus.NEW;
        boolean isAddressTracked = jaldaToOrder2.isTrackingStopped()
                || (jaldaToOrder2.getCrewPosition() == null && !isOrderCached());

        return isStatusNew && !isAddressTracked;
    }

    public boolean hasOrder() {
        return getCurrentOrder() != null || orderBundle != null;
    }

    /** An order or bundle of special transport is followed: the client's profile stays locked. */
    public boolean hasActiveOrders() {
        return hasOrder() || hasSpecialOrder();
    }

    /** The menu lists simple bundles (single created orders) instead of whole bundles. */
    public boolean isSimpleHistoryEnabled() {
        return isSimpleBundlesMode();
    }

    /** The bundles feature: the client may order special transport (whether or not a bundle is open). */
    public boolean isBundlesEnabled() {
        return isJaldaToAvailable();
    }

    public boolean isEnabled() {
        return isJaldaToEnabled();
    }

    public boolean isJaldaTo() {
        return isJaldaToMode();
    }

    /** The special-transport orders known on the server, by bundle. */
    public Single loadAvailability() {
        return loadOrdersMap();
    }

    /** A crew of the current special order can be shown on its route. */
    public boolean getRoutes() {
        return canShowRoute();
    }

    /** With a special order followed, the crew counter stays shown even with no crews. */
    public boolean isCounterAlwaysShown() {
        return hasSpecialOrder();
    }

    /** A bundle is being put together: crew type changes do not open the address editor. */
    public boolean isEditing() {
        return isActive() && !isBundleSaved();
    }

    /** Radius in metres around the departure within which crews are searched. */
    public int getSearchRadius() {
        return isJaldaToMode() ? SPECIAL_SEARCH_RADIUS : 0;
    }

    public boolean hasActiveRequest() {
        return isSendingOrder() || hasSpecialOrder();
    }

    /** The draft order counts time down on the pin. */
    public boolean isTimerEnabled() {
        return isDraftEnabled();
    }

    public boolean isBundleRequired() {
        return isBundleActive();
    }

    // The names the main menu panel asks these by.
    public boolean isAvailableForOrder() {
        return canOrderBeCreated();
    }

    /** The client switched the crew types to special transport: the crew type list shows its types. */
    public boolean isJaldaToShown() {
        return isActive();
    }

    /** Only special transport may be ordered (a bundle is required). */
    public boolean isJaldaToOrderRequired() {
        return isBundleRequired();
    }

    /** Simple bundles fill their request page by page. */
    public boolean isPagedMode() {
        return isSimpleBundlesMode();
    }

    /** Transport is chosen from a menu of available bundles. */
    public boolean hasTransportMenu() {
        return isBundleAvailable();
    }

    /** A special transport order is being sent or waits for its answer. */
    public boolean isOrderInProgress() {
        return isSendingOrder() || hasActiveRequest();
    }

    public boolean isSpecialRequestVisible() {
        return isActive();
    }

    private boolean crewSelected;

    public void setCrewSelected(boolean selected) {
        crewSelected = selected;
    }

    /** The draft order loses its crew. */
    public void clearSelectedCrew() {
        setCrewInfo(null);
        crewSelected = false;
    }

    /**
     * A null on either side counts as changed.
     */
    public boolean isOrderUnchanged(JaldaToOrder2 from, JaldaToOrder2 to) {
        if (from == null || to == null)
            return false;

        return TimeUtils.isOrderUnchanged(from, to);
    }

    public boolean hasOrdersCache() {
        return ordersById != null && !ordersById.isEmpty();
    }

    public Location getLocation() {
        if (getCurrentOrder() != null)
            return getCurrentOrder().getRequestedLocation();

        return null;
    }

    public Location getCurrentLocation() {
        if (getCurrentOrder() != null)
            return getCurrentOrder().getCurrentLocation();

        return null;
    }

    /**
     * For a created order, the route is needed when the order says so, or when it has more than
     * one address, routes by addresses and has no shown route yet. Without one, the draft needs a
     * route under the same address rule, with the shown route taken from the preliminary cost info
     * for the current crew type.
     */
    public boolean isRouteRequired() {
        JaldaToOrder2 jaldaToOrder2 = getCurrentOrder();

        if (jaldaToOrder2 != null) {
            boolean isRequired = jaldaToOrder2.isRouteRequired();
            List addressList = jaldaToOrder2.getAddresses();
            MapGeoPosition[] shownRoute = jaldaToOrder2.getShownRoute();
            boolean isShownRouteNotExists = shownRoute == null || shownRoute.length == 0;
            return isRequired || addressList != null && addressList.size() > 1 && jaldaToOrder2.isRouteByAddresses()
                    && isShownRouteNotExists;
        } else {
            if (draftOrder != null) {
                List addressList = draftOrder.getAddresses();
                OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

                if (preliminaryInfo != null && addressList != null && !addressList.isEmpty()) {
                    CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
                    MapGeoPosition[] shownRoute = preliminaryInfo.getRouteByCrewGroup(crewType);

                    boolean isShownRouteNotExists = shownRoute == null || shownRoute.length == 0;
                    return addressList.size() > 1 && draftOrder.isRouteByAddresses() && isShownRouteNotExists;
                }
            }
        }

        return false;
    }

    /**
     * Empty or missing lists on either side give false. Otherwise a different size or an element
     * missing from the other list gives true, and a last pass compares values pairwise by
     * position, so equal sets in a different order are also compared element by element.
     */
    public boolean hasRequirementChanges(JaldaToOrder2 currentOrder, JaldaToOrder2 currentOrder2) {
        List<RequirementState> firstList = currentOrder.getRequirementStates();
        List<RequirementState> secondList = currentOrder2.getRequirementStates();

        if (firstList == null || firstList.isEmpty() || secondList == null || secondList.isEmpty())
            return false;

        if (firstList.size() != secondList.size())
            return true;

        for (RequirementState element : firstList) {
            if (element != null && !secondList.contains(element))
                return true;
        }

        for (RequirementState element : secondList) {
            if (element != null && !firstList.contains(element))
                return true;
        }

        int size = secondList.size();

        for (int i = 0; i < size; i++) {
            boolean isEquals = !firstList.get(i).isValueChanged(secondList.get(i));

            if (!isEquals)
                return true;
        }

        return false;
    }

    public boolean isBundleReadyToCreate() {
        return isActive() && isJaldaToAvailable();
    }

    private CreatedBundleStateResponse getCreatedBundleStateResponse(String orderId, Long tick) throws IOException {
        return manager.fetchOrderState(orderId, true, true, true);
    }

    public String getComment() {
        if (draftOrder != null)
            return draftOrder.getComment();

        return null;
    }

    /**
     * Builds a fresh order from the server response and carries over what the cached current order
     * already had (photos, saved addresses, cached details, locations, local state, shown route),
     * then replaces the cache entry and returns the cached current order. A null response throws
     * IllegalStateException.
     */
    private JaldaToOrder2 getCreatedOrderResponse(CreatedBundleStateResponse response) throws ParseException {
        if (response == null)
            throw new IllegalStateException("order state is null or empty");

        final JaldaToOrder2 newOrder = new JaldaToOrder2(response);
        String crewCarPhoto = null;
        String crewDriverPhoto = null;

        // The current order is read before the cache entry is replaced, so every carry-over below
        // comes from the previous version.
        final JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder != null && getCurrentOrder().getCrewInfo() != null)
            crewCarPhoto = getCurrentOrder().getCrewInfo().getCarPhoto();

        List currentAddresses = null;

        if (getCurrentOrder() != null && getCurrentOrder().getSavedAddresses() != null
                && !getCurrentOrder().getSavedAddresses().isEmpty()) {
            // Copied into a new list so the fresh order does not share the list object of the old
            // one.
            currentAddresses = new ArrayList<>(getCurrentOrder().getSavedAddresses());
        }

        // Photos carry over only once the order has left NEW, and only when the crew or driver id
        // is still the same.
        if (getCurrentOrder() != null
                && getCurrentOrder().getStatus() != null
                && getCurrentOrder().getStatus() != JaldaToOrderStatus.NEW) {
            CrewInfo crewInfo = getCrewInfo();

            if (crewInfo != null) {
                crewDriverPhoto = crewInfo.getDriverPhoto();
                crewCarPhoto = crewInfo.getCarPhoto();
            }

            if (newOrder.getCrewInfo() != null && crewInfo != null && crewInfo.getId() == newOrder.getCrewInfo().getId()) {
                newOrder.getCrewInfo().setCarPhoto(crewCarPhoto);
                // The crew group is taken from the response together with the kept car photo.
                newOrder.getCrewInfo().setCrewGroupId(response.getCrewGroup());
            }

            if (newOrder.getCrewInfo() != null && crewInfo != null
                    && crewInfo.getDriverId() == newOrder.getCrewInfo().getDriverId()) {
                newOrder.getCrewInfo().setDriverPhoto(crewDriverPhoto);
            }
        }

        // Details already cached for the order are moved to the fresh one.
        if (getCurrentOrder() != null && getCurrentOrder().getCachedDetails() != null)
            newOrder.setCachedDetails(getCurrentOrder().getCachedDetails());

        if (currentAddresses != null && !currentAddresses.isEmpty())
            newOrder.setSavedAddresses(currentAddresses);

        // Must run before clearChangedAddress: the timezone copied here is cleared again if the
        // pickup coordinates moved.
        applyDefaultAddresses(newOrder);

        clearChangedAddress(getCurrentOrder(), newOrder);

        Location requestedLocation = getLocation();

        // Locations with 0 latitude or 0 longitude are not copied.
        if (requestedLocation != null) {
            boolean validCoordinates = requestedLocation.getLatitude() != 0 && requestedLocation.getLongitude() != 0;

            if (validCoordinates)
                newOrder.setRequestedLocation(requestedLocation);
        }

        // Sets the server route on the old order object, which the next step reads while choosing
        // the fresh order's shown route.
        if (response.getRoute() != null
                && isRouteRequired()
                && getCurrentOrder() != null) {
            getCurrentOrder().setShownRoute(response.getRoute());
        }

        // When the orders differ, the old shown route carries over; when they are unchanged, the
        // fresh order gets no route and is marked as reset.
        if (getCurrentOrder() != null) {
            boolean isOrderUnchanged = isOrderUnchanged(getCurrentOrder(), newOrder);

            if (!isOrderUnchanged)
                newOrder.setShownRoute(getCurrentOrder().getShownRoute());
            else {
                newOrder.setShownRoute(null);
                newOrder.setRouteReset(isOrderUnchanged);
            }

            newOrder.setRecreateNeeded(shouldRecreateOrder(getCurrentOrder(), newOrder));
        }

        newOrder.setRouteToReleasePoint(response.getRouteToReleasePoint());
        newOrder.setRouteToSourceAddress(response.getRouteToSourceAddress());
        newOrder.setReleasePoint(response.getReleasePoint());

        // Flag that the source point has been updated
        if (getCurrentOrder() != null) {
            LatLng alreadyInitializedCoordinates = null;
            LatLng serverCoordinates = null;

            if (getCurrentOrder().getSourcePoint() != null) {
                alreadyInitializedCoordinates = new LatLng(
                        getCurrentOrder().getSourcePoint().getLatitude(),
                        getCurrentOrder().getSourcePoint().getLongitude()
                );
            }

            if (newOrder.getSourcePoint() != null) {
                serverCoordinates = new LatLng(
                        newOrder.getSourcePoint().getLatitude(),
                        newOrder.getSourcePoint().getLongitude()
                );
            }

            // True when the two source points differ and either the old point existed or the
            // server sent none. For example, no old point and a server point give false; an old
            // point and a moved server point give true.
            newOrder.setSourcePointUpdated((alreadyInitializedCoordinates != null || serverCoordinates == null)
                    && !GeoUtils.isSamePoint(alreadyInitializedCoordinates, serverCoordinates));
        }

        Location currentLocation = getCurrentLocation();

        if (currentLocation != null) {
            boolean validCoordinates = currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0;

            if (validCoordinates)
                newOrder.setCurrentLocation(currentLocation);
        }

        // Keeps a status set from a push until this fresh state arrives with it.
        if (getCurrentOrder() != null && getCurrentOrder().getLocalState() != null)
            newOrder.setLocalState(getCurrentOrder().getLocalState());

        // Runs after all other copies, passing the old order and the fresh one to
        // OrderHelper.copyOrderDetails.
        copyOrderDetails(getCurrentOrder(), newOrder);

        if (ordersById == null)
            ordersById = new HashMap<>();

        // replace only acts on an existing key, so a fresh state for an order not in the cache
        // leaves the cache as it was.
        ordersById.replace(Long.valueOf(orderId), newOrder);
        // Track key points decide first; when they are missing, the response's crew info may still
        // report coordinates.
        boolean isCoordinatesPresent = response.getCrewTracks() != null
                && response.getCrewTracks().getCrewKeyPoints() != null
                && !response.getCrewTracks().getCrewKeyPoints().isEmpty();
        setCoordinatesFound(isCoordinatesPresent);

        if (!noCoordinates && response.getCrewInfo() != null) {
            setCoordinatesFound(response.getCrewInfo().withCoordinates());
        }

        // The first state seen for an order stores its creation time, in epoch milliseconds, as
        // the note; an unparseable creation time throws ParseException from here.
        if ((getOrderNote() == null) || getOrderNote().isEmpty()) {
            String timestamp = String.valueOf(new Date().getTime());
            String createTime = response.getCreateTime();

            // The pattern reads a 14-digit text of year, month, day, hour, minute and second.
            Date parsedDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(createTime);

            if (parsedDate != null) {
                String val = String.valueOf(parsedDate.getTime());
                saveOrderNote(val);
            } else {
                saveOrderNote(timestamp);
            }
        }

        // Read back from the map, so the caller receives the fresh order only when the replace
        // above found the key.
        return getCurrentOrder();
    }

    /**
     * The timezone is taken from the cached order when its source address matches, otherwise from
     * the draft when the draft's address matches; with no match the fresh order keeps its own.
     */
    private void applyDefaultAddresses(JaldaToOrder2 newOrder) {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder != null && currentOrder.getDepartureTimezone() != null
                && OrderFacade.getInstance().isSameAddress(currentOrder.getSourceAddress(), newOrder.getSourceAddress())) {
            newOrder.setDepartureTimezone(currentOrder.getDepartureTimezone());
        } else if (draftOrder != null && draftOrder.getTimezone() != null
                && OrderFacade.getInstance().isSameAddress(draftOrder.getSourceAddress(), newOrder.getSourceAddress())) {
            newOrder.setDepartureTimezone(draftOrder.getTimezone());
        }
    }

    /**
     * Coordinates are compared rounded to six decimals, so 10.1234561 and 10.1234564 both become
     * 10.123456 and count as unchanged; a real move drops the timezone so it is resolved again.
     */
    private void clearChangedAddress(JaldaToOrder2 currentOrder, JaldaToOrder2 newOrder) {
        if (currentOrder != null) {
            AddressAfterCreating currentAddress = currentOrder.getSourceAddress();
            AddressAfterCreating newAddress = newOrder.getSourceAddress();

            boolean currentAddressHasCoordinates = currentAddress != null && currentAddress.withCoordinates();
            boolean newAddressHasCoordinates = newAddress != null && newAddress.withCoordinates();

            if (currentAddressHasCoordinates && newAddressHasCoordinates) {
                boolean isAddressChanged = NumberUtils.round(currentAddress.getLatitude(), 6) != NumberUtils.round(newAddress.getLatitude(), 6)
                        || NumberUtils.round(currentAddress.getLongitude(), 6) != NumberUtils.round(newAddress.getLongitude(), 6);

                if (isAddressChanged) {
                    newOrder.setDepartureTimezone(null);
                }
            }
        }
    }

    private OrderForStateResponse fetchOrderState(String userPhone) throws IOException {
        return manager.fetchOrderInfo(userPhone);
    }

    private boolean shouldRecreateOrder(JaldaToOrder2 from, JaldaToOrder2 to) {
        return TimeUtils.shouldRecreateOrder(from, to);
    }

    private boolean isBundleValid(CarsForOrderBundle bundle) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        return JaldaToUtils.isBundleValid(bundle, uncreatedOrder, selectedWorkType);
    }

    /**
     * A hit resets the miss counter to 0; a miss adds one. The flag always takes the latest
     * result.
     */
    private void setCoordinatesFound(boolean coordinatesValid) {
        if (coordinatesValid)
            retryCount = 0;
        else
            retryCount++;

        noCoordinates = coordinatesValid;
    }

    // Current server time shifted one minute back
    private Date getDefaultDepartureDate() {
        // Server time shifted back 60 seconds; for example, a server time of 12:00:30 gives
        // 11:59:30.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeProvider.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    private static CarsForOrderBundle loadCarsForOrder(String phone, String token) throws IOException {
        return JaldaToLoader.loadCarsForOrderBundle(phone, token);
    }

    private static List loadSpecialWorkTypes(String phone, String token) throws IOException {
        return JaldaToLoader.loadWorkTypes(phone, token);
    }

    private int nextSequence() {
        return sequence.next();
    }

    private List loadBundlesByToken(String phone, String token) throws IOException {
        return manager.fetchBundlesHistory(nextSequence(), phone, token);
    }

    private List loadRequirements() throws IOException {
        return manager.fetchDates("true");
    }

    private void copyOrderDetails(JaldaToOrder2 fromOrder, JaldaToOrder2 toOrder) {
        OrderHelper.copyOrderDetails(fromOrder, toOrder);
    }

    private Boolean validateOrderRequest(String phone, String token) throws IOException {
        return manager.confirmBundle(phone, token);
    }

    private List loadSpecialOrders() throws IOException {
        return manager.fetchOrders(null, null, "true");
    }

    /**
     * Each response is mapped on the io scheduler, and its timezone is resolved before the
     * responses are collected into one list.
     */
    private SingleSource loadBundleStates(List orders) {
        return Flowable.fromIterable(orders)
                .subscribeOn(Schedulers.io())
                .map(orderState -> applyTimezone((CreatedBundleStateResponse) orderState))
                .toList();
    }

    private CrewType getCrewType(int groupId) {
        return JaldaToUtils.getCrewType(groupId);
    }

    /**
     * Only prior orders get a resolved departure timezone; others keep the one the server sent.
     */
    private CreatedBundleStateResponse applyTimezone(CreatedBundleStateResponse response) {
        if (response.isPrior()) {
            response.setDepartureTimezone(TimeProvider.getInstance().resolveDepartureTimezone(response));
        }

        return response;
    }

    /**
     * Uses the cached map directly; a null map here throws NullPointerException.
     */
    private void removeOrderFromCache(JaldaToOrder2 order) {
        ordersById.remove(Long.valueOf(order.getId()));
    }

    /**
     * An empty or null answer keeps the previous cache and returns an empty list; a non-empty one
     * replaces the whole map under the class lock. A later entry with the same order id wins.
     */
    private List cacheOrdersAndReturn(List data) {
        if (!CollectionUtils.isEmpty(data)) {
            HashMap freshOrders = new HashMap<>();

            for (CreatedBundleStateResponse orderData : (List<CreatedBundleStateResponse>) data) {
                if (orderData != null) {
                    freshOrders.put(orderData.getOrderId(), new JaldaToOrder2(orderData));
                }
            }

            synchronized (JaldaToOrderManager.class) {
                ordersById = freshOrders;
            }

            return new ArrayList(freshOrders.values());
        }

        return new ArrayList();
    }

    private OrderForCreatingResponse createOrderFromDraft(String phone) {
        return manager.createOrder(phone, draftOrder);
    }

    /**
     * Changes the given address objects: names are cleared on non-favourites, and each title is
     * cut at the first asterisk, so "Home*2" becomes "Home". Null entries are skipped; a null or
     * empty list is returned as it is.
     */
    private List prepareAddresses(List addresses) {
        if (addresses == null || CollectionUtils.isEmpty(addresses)) {
            return addresses;
        }

        final List preparedAddresses = new ArrayList<>();

        for (AddressBeforeCreating address : (List<AddressBeforeCreating>) addresses) {
            if (address == null) {
                continue;
            }

            if (address.isFavorite()) {
                preparedAddresses.add(address);
            } else {
                address.setName(null);
                preparedAddresses.add(address);
            }

            if (address.getTitle() != null) {
                int titleEndPosition = address.getTitle().indexOf("*");

                if (titleEndPosition != -1)
                    address.setTitle(address.getTitle().substring(0, titleEndPosition));
            }
        }

        return preparedAddresses;
    }

    /**
     * Wraps each created address back into the form used before creation; null input gives an
     * empty list.
     */
    private List toBeforeCreatingAddresses(List addresses) {
        if (addresses != null) {
            List result = new ArrayList<>();

            for (AddressAfterCreating address : (List<AddressAfterCreating>) addresses) {
                if (address != null)
                    result.add(new AddressBeforeCreating(address));
            }

            return result;
        }

        return new ArrayList<>();
    }

    private Boolean checkOrderDeletable(JaldaToOrder2 order, String orderInfo) throws IOException {
        return manager.rejectOrder(order, orderInfo);
    }

    private Boolean checkOrderEditable(JaldaToOrder2 order, String orderInfo) throws IOException {
        return manager.rejectOrder(order, orderInfo);
    }

    private Boolean checkOrderCancellable(JaldaToOrder2 order, String orderInfo) throws IOException {
        return manager.cancelCreatedOrder(order, orderInfo);
    }

    private Boolean checkOrderAvailable(JaldaToOrder2 order, String orderInfo) throws IOException {
        return manager.cancelCreatedOrder(order, orderInfo);
    }

    /**
     * The first launch time is written once and never overwritten after that.
     */
    private static void saveFirstLaunchTime() {
        if (!LocationProvider.getInstance().isFirstLaunchTimeSaved()) {
            Date currentDateTime = new Date();
            LocationProvider.getInstance().setFirstLaunchTime(currentDateTime.getTime());
        }
    }

    private Boolean checkCurrentOrder() {
        return manager.setCrew(getCurrentOrder());
    }

    private Boolean checkSpecialOrder(JaldaToOrder order, String orderInfo) throws IOException {
        return manager.cancelSpecialOrder(order, orderInfo);
    }

    private void sendFinishSpecialOrder() throws IOException {
        manager.completeSpecialOrder(jaldaToOrder);
    }

    private static SingleSource saveCreatedAddresses(List addresses, OrderForCreatingResponse response) {
        return SavedAddressesProvider.getInstance().saveAddressesAfterCreate(addresses, response);
    }

    private SingleSource saveUpdatedAddresses(JaldaToOrder2 order, UpdatedOrder.UpdateResult updateResult) {
        return SavedAddressesProvider.getInstance().saveAddressesAfterUpdate(toBeforeCreatingAddresses(order.getAddresses()), updateResult);
    }

    private SingleSource saveBundleAddresses(UncreatedOrder order, CreateOrderBundleResponse response) {
        List addresses = prepareAddresses(order.getAddresses());
        return SavedAddressesProvider.getInstance().saveAddressesAfterBundleCreate(addresses, response);
    }

    /**
     * Every body carries the order id and the validation flag; only the first matching changed
     * section adds its fields, and an unknown section sends just those two keys.
     */
    private JsonObject buildUpdateJson(JaldaToOrder2 order) {
        JsonObject body = new JsonObject();

        body.addProperty("order_id", order.getId());
        body.addProperty("need_custom_validate", needCustomValidate);

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.DURATION) {
            body.addProperty("duration_minutes", order.getDurationMinutes());
            return body;
        }

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.DATE_TIME) {
            body.addProperty("source_time_iso8601", order.getSourceTimeIso());
            return body;
        }

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.COMMENT) {
            // The comment is trimmed; a null comment throws NullPointerException here.
            body.addProperty("comment", order.getComment().trim());
            return body;
        }

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.ATTRIBUTES) {
            // When filtered requirements exist, the merged added-and-removed states are sent;
            // otherwise the current states go out with null values through buildRequirementsArray.
            List requirements = RequirementsManager.getInstance().filterRequirements(
                    order.getRequirements(),
                    Boolean.FALSE
            );

            if (!CollectionUtils.isEmpty(requirements)) {
                List previousAndNewRequirementsIdsList = mergeRequirements(order);

                body = addRequirementsToJson(body, requirements, "requirements",
                        previousAndNewRequirementsIdsList, true, true);
            } else {
                body = addRequirementsFromOrder(body, "requirements", order);
            }

            return body;
        }

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.ADDRESSES) {
            // Only fields marked @Expose on the address objects are serialised into the addresses
            // array.
            GsonBuilder unregisteredAddressAdapter = new GsonBuilder();
            unregisteredAddressAdapter.excludeFieldsWithoutExposeAnnotation();
            body.add(
                    "addresses",
                    JsonParser.parseString(unregisteredAddressAdapter.create().toJson(order.getAddresses()))
            );
            return body;
        }

        if (order.getChangedSection() == JaldaToOrder2.OrderAttributeSection.CREW_TYPE) {
            body.addProperty("crew_group", order.getCrewGroupId());
            List requirements = RequirementsManager.getInstance().filterRequirements(
                    order.getRequirements(),
                    Boolean.FALSE
            );

            if (!CollectionUtils.isEmpty(requirements)) {
                List previousAndNewRequirementsIdsList = mergeRequirements(order);

                body = addRequirementsToJson(body, requirements, "requirements",
                        previousAndNewRequirementsIdsList, true, true);
            } else {
                body = addRequirementsFromOrder(body, "requirements", order);
            }

            return body;
        }

        return body;
    }

    private UpdatedOrder.UpdateResult updateOrder(JsonObject body) {
        return manager.updateOrder(body);
    }

    private CreateOrderBundleResponse createOrderBundle(String phone, UncreatedOrder order, ClientInfo info) throws IOException {
        return manager.createOrderBundle(phone, order, transportBundle, info);
    }

    /**
     * Replaces the map with the merged one and re-finds the selected bundle by id, which may
     * become null; returns the bundles only.
     */
    private List updateBundleCache(List data) {
        ConcurrentHashMap updatedData = JaldaToUtils.mergeBundles(data, bundleRequirements);

        bundleRequirements = updatedData;
        orderBundle = JaldaToUtils.findBundle(orderBundleId, updatedData);

        return new ArrayList<>(bundleRequirements.keySet());
    }

    private List loadOrdersByDate(Date date, String string, Long value) throws IOException {
        return manager.fetchOrders(null, date, string);
    }

    private List loadOrderBundles(String string, String string2, boolean bool, Long value) throws IOException {
        return manager.fetchOrderBundles(string, string2, bool);
    }

    private List loadBundleById(long bundleId) throws IOException {
        return manager.fetchBundleOrders(bundleId);
    }

    private List fetchBundleDetails(long bundleId, String string, String string2, boolean bool) throws IOException {
        return manager.fetchSpecialOrders(bundleId, string, string2, bool);
    }

    private List loadBundleOrdersById(long bundleId, String string, String string2, boolean bool) throws IOException {
        return manager.fetchSpecialOrders(bundleId, string, string2, bool);
    }

    private List loadSpecialBundles() throws IOException {
        return manager.fetchAvailableCrews(true);
    }

    private List setWorkTypes(List data) {
        workTypes = data;
        return data;
    }

    private List setRequirementStates(List data) {
        requirementStates = data;
        return data;
    }

    private List setRequirements(List data) {
        requirementsList = data;
        return data;
    }

    private List loadBundlesWithCache(String string, String string2, boolean bool, Long value) throws IOException {
        return manager.fetchSpecialOrders(orderBundleId, string, string2, bool);
    }

    private List loadBundleList(String string, String string2, boolean bool) throws IOException {
        return manager.fetchOrderBundles(string, string2, bool);
    }

    /**
     * Uses the orderBundleId field. updateOrderBundleList takes the id as a parameter instead.
     * Both re-resolve jaldaToOrder from the merged map.
     */
    private List updateOrderFromList(List data) {
        bundleRequirements = JaldaToUtils.mergeBundleOrders(data, bundleRequirements, orderBundleId);
        jaldaToOrder = JaldaToUtils.findSpecialOrder(bundleRequirements, orderBundle, jaldaToOrder);

        return data;
    }

    private List updateOrderBundleList(long orderBundleId, List data) {
        bundleRequirements = JaldaToUtils.mergeBundleOrders(data, bundleRequirements, orderBundleId);
        jaldaToOrder = JaldaToUtils.findSpecialOrder(bundleRequirements, orderBundle, jaldaToOrder);

        return data;
    }

    /**
     * Same merge as updateBundleCache, but the whole map is returned for callers that need the
     * orders per bundle.
     */
    private Map buildOrdersMap(List data) {
        ConcurrentHashMap updatedData = JaldaToUtils.mergeBundles(data, bundleRequirements);

        bundleRequirements = updatedData;
        orderBundle = JaldaToUtils.findBundle(orderBundleId, updatedData);

        return bundleRequirements;
    }

    /**
     * Unlike cacheOrdersAndReturn, an empty answer clears the cache by swapping in an empty map.
     */
    private List cacheOrdersFromList(List data) {
        HashMap freshOrders = new HashMap<>();

        if (!CollectionUtils.isEmpty(data)) {
            for (CreatedBundleStateResponse orderData : (List<CreatedBundleStateResponse>) data) {
                if (orderData != null) {
                    freshOrders.put(orderData.getOrderId(), new JaldaToOrder2(orderData));
                }
            }
        }

        synchronized (JaldaToOrderManager.class) {
            ordersById = freshOrders;
        }

        return data;
    }

    /**
     * Logs one event per used feature: promo code, bonus, cash, cashless, comment, selected
     * requirements, family account, and always on_create_order. Its referral_code comes from the
     * profile, else from the e-mail, else the text "null".
     */
    private void sendOrderCreatedAnalytics(boolean showedMultiOrder) {
        if (!AppRatingManager.getInstance().getPromoCode().isEmpty()) {
            Bundle paramsBonusApply = new Bundle();
            paramsBonusApply.putString("promo_code", AppRatingManager.getInstance().getPromoCode());

            Analytics.getInstance().logEventWithParams("on_promo_code_apply", paramsBonusApply);
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.getPaymentOptions().useBonus()) {
            Bundle bonusEventParams = new Bundle();
            Analytics.getInstance().logEventWithParams("on_bonus_apply", bonusEventParams);
        }

        boolean paymentByCash = paymentManager.getPaymentOptions().useCash();
        boolean paymentByCashless = paymentManager.getPaymentOptions().useCashless();

        if (paymentByCash) {
            Bundle paramsPayByCash = new Bundle();

            Analytics.getInstance().logEventWithParams("on_pay_by_cash", paramsPayByCash);
        }

        if (paymentByCashless) {
            Bundle paramsPayByCashless = new Bundle();

            Analytics.getInstance().logEventWithParams("on_pay_by_cashless", paramsPayByCashless);
        }

        if (draftOrder != null
                && draftOrder.getComment() != null
                && !draftOrder.getComment().isEmpty()) {
            Bundle params_comment = new Bundle();
            Analytics.getInstance().logEventWithParams("on_comment_order", params_comment);
        }

        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        List requirements = RequirementsManager.getInstance().getSelectedRequirements(currentCrewType, true, true);

        if (requirements != null && !requirements.isEmpty()) {
            Bundle params_requirements = new Bundle();

            Analytics.getInstance().logEventWithParams("on_requirements_select", params_requirements);
        }

        ProfileResponse profileInfo = AuthManager.getInstance().getProfileResponse();
        String userLogin = AuthManager.getInstance().getUserEmail();

        Bundle params_create_order = new Bundle();

        if (profileInfo != null && profileInfo.hasReferralCode()) {
            params_create_order.putString("referral_code", profileInfo.getReferralCode());
        } else {
            if (!TextUtils.isEmpty(userLogin)) {
                params_create_order.putString("referral_code", userLogin);
            } else {
                params_create_order.putString("referral_code", "null");
            }
        }

        params_create_order.putString("first_launch", AuthManager.getInstance().isSessionValid() ? "true" : "false");

        Analytics.getInstance().logEventWithParams("on_create_order", params_create_order);

        if (showedMultiOrder) {
            Bundle multi_order_params = new Bundle();
            Analytics.getInstance().logEventWithParams("on_create_multi_order", multi_order_params);
        }

        if (!AppRatingManager.getInstance().getPromoCode().isEmpty()) {
            Analytics.getInstance().resetChatCounters();
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client != null) {
            if (profileInfo != null && (profileInfo.hasReferralCode() || !TextUtils.isEmpty(userLogin))) {
                String promocode = AppRatingManager.getInstance().getEnteredPromoCode();

                if ((!client.isRefCodeFromUsersUsed() && promocode != null && !promocode.isEmpty()) || !TextUtils.isEmpty(userLogin)) {
                    Bundle registrationFinishedParams = new Bundle();

                    if (AuthManager.getInstance().isSessionValid()) {
                        registrationFinishedParams.putString("first_launch", "true");
                    } else {
                        registrationFinishedParams.putString("first_launch", "false");
                    }
                }
            }

            if (client.isFamilyAccountForSimpleUser()) {
                Bundle paymentByFamilyBundle = new Bundle();
                Analytics.getInstance().logEventWithParams("on_pay_by_family_account", paymentByFamilyBundle);
            }
        }

        boolean paymentByIndividualCashless = paymentManager.getPaymentOptions().useCashless();

        if (paymentByIndividualCashless) {
            Bundle paymentByIndividualCashlessParams = new Bundle();

            Analytics.getInstance().logEventWithParams("on_pay_by_cashless_individual", paymentByIndividualCashlessParams);
        }
    }

    /**
     * Only a successful response with an id changes state: an unseen id becomes the selected order
     * with a placeholder entry, the promo code and payment changes are settled, analytics are
     * logged, and the draft and selected requirements are reset for the next order.
     */
    private OrderForCreatingResponse onOrderCreated(boolean isMultiOrder, OrderForCreatingResponse response) {
        if (response.isOrderSuccessfullyCreated() && response.getOrderId() != null) {
            HashMap orders = ordersById;

            if (orders != null) {
                if ((JaldaToOrder2) orders.get(response.getOrderId()) == null) {
                    // The selection moves to the new order only if the id was not cached already.
                    orderId = response.getOrderId();
                    ordersById.put(response.getOrderId(), new JaldaToOrder2(response.getOrderId().longValue()));
                }

                getCurrentOrder();
            }

            AppRatingManager.getInstance().clearPromoCode();

            PaymentManager paymentManager = PaymentManager.getInstance();

            paymentManager.saveSelectedPaymentTypes();

            paymentManager.dropChangeFlags();

            Analytics.getInstance().logTripStart();

            Analytics.getInstance().logEventSimple();

            CrewRepository usedCrewRepository = CrewRepository.getInstance();

            if (!usedCrewRepository.isLoaded()) {
                usedCrewRepository.load();
            }

            sendOrderCreatedAnalytics(isMultiOrder);

            // A new draft replaces the old one, so later setters no longer touch the sent order's
            // parameters.
            draftOrder = new JaldaToOrderParams();
            RequirementsManager.getInstance().clearSelected();
        }

        return response;
    }

    /**
     * On success the new bundle becomes the selected one and the transport choice and saved flag
     * are cleared; a failed response changes nothing.
     */
    private CreateOrderBundleResponse onBundleCreated(CreateOrderBundleResponse data) {
        if (data.isResultSuccess() && data.getOrderBundleId() > 0) {
            orderBundleId = data.getOrderBundleId();
            selectedWorkType = null;
            resetOrderFields();
        }

        return data;
    }

    // Code 135 is turned into a creation response that is not used further
    private static UpdatedOrder.UpdateResult adaptUpdateResult(UpdatedOrder.UpdateResult data) {
        if (data.code == 135) {
            OrderForCreatingResponse response = new OrderForCreatingResponse();
            response.code = data.code;

            OrderForCreatingResponse.Data responseData = new OrderForCreatingResponse.Data();
            responseData.message = data.message;
            responseData.canCreateOrder = data.canCreateOrder;
            response.data = responseData;
        }

        return data;
    }

    /**
     * Copies the values of added states onto states with the same id, adds added states not
     * already present and removes removed ones, all on the order's own state list rather than a
     * copy. A null order gives null, and so do no states with nothing added or removed.
     */
    public static List mergeRequirements(JaldaToOrder2 order2) {
        if (order2 != null) {
            order2.getRequirements();
            List<RequirementState> states = order2.getRequirementStates();
            List<RequirementState> addedRequirements = order2.getAddedRequirementStates();
            List<RequirementState> removedRequirements = order2.getRemovedRequirementStates();

            if (states != null && !states.isEmpty() && addedRequirements != null && !addedRequirements.isEmpty()) {
                for (RequirementState currentState : states) {
                    for (RequirementState newState : addedRequirements) {
                        if (currentState.getId() == newState.getId()) {
                            currentState.setBooleanValue(newState.getBooleanValue());
                            currentState.setNumberValue(newState.getNumberValue());
                            currentState.setStringValue(newState.getStringValue());
                        }
                    }
                }
            }

            List requirementStatesList = states;

            if (states == null && ((addedRequirements != null && !addedRequirements.isEmpty()) || (removedRequirements != null && !removedRequirements.isEmpty()))) {
                requirementStatesList = new ArrayList<>();
            }

            if (addedRequirements != null && !addedRequirements.isEmpty()) {
                for (RequirementState currentState : addedRequirements) {
                    if (currentState == null) {
                        continue;
                    }

                    if (!requirementStatesList.contains(currentState)) {
                        requirementStatesList.add(currentState);
                    }
                }
            }

            if (removedRequirements != null && !removedRequirements.isEmpty()) {
                for (RequirementState currentState : removedRequirements) {
                    if (currentState != null) {
                        requirementStatesList.remove(currentState);
                    }
                }
            }

            return requirementStatesList;
        }

        return null;
    }

    /**
     * Each non-empty eight-digit day text is parsed and set to local midnight; a text that fails
     * to parse is logged and skipped.
     */
    private static List convertDates(List rawDates) {
        if (CollectionUtils.isEmpty(rawDates)) {
            return new ArrayList<>();
        }

        final List<Calendar> dates = new ArrayList<>();
        final DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        for (String rawDate : (List<String>) rawDates) {
            if (rawDate == null || rawDate.isEmpty()) {
                continue;
            }

            final Date currentDate;

            try {
                currentDate = format.parse(rawDate);

                if (currentDate == null) {
                    continue;
                }

                final Calendar formattedDate = Calendar.getInstance();
                formattedDate.setTime(currentDate);

                formattedDate.set(Calendar.HOUR_OF_DAY, 0);
                formattedDate.set(Calendar.MINUTE, 0);
                formattedDate.set(Calendar.SECOND, 0);
                formattedDate.set(Calendar.MILLISECOND, 0);

                dates.add(formattedDate);
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return dates;
    }

    /**
     * For each current state matching a known requirement, builds an entry with its id and a null
     * value in the field of its value type. Returns null when the requirement list, the order or
     * its states are missing, or when nothing matches.
     */
    private static JsonArray buildRequirementsArray(JaldaToOrder2 order) {
        ListRequirements requirementsList = RequirementsManager.getInstance().getListRequirements();

        if (requirementsList == null) {
            return null;
        }

        List<Requirement> requirements = requirementsList.getRequirements();

        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        if (order == null) {
            return null;
        }

        List<RequirementState> states = order.getRequirementStates();

        if (states == null || states.isEmpty()) {
            return null;
        }

        List<Requirement> removedRequirements = new ArrayList<>();

        for (RequirementState state : states) {
            for (Requirement requirement : requirements) {
                if (state.isTheSameRequirement(requirement)) {
                    removedRequirements.add(new Requirement(requirement));
                    break;
                }
            }
        }

        if (removedRequirements.isEmpty()) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();

        for (Requirement requirement : removedRequirements) {
            Requirement.Value value = requirement.getValue();

            if (value == null || value.getValueType() == null) {
                continue;
            }

            JsonObject requirementItem = new JsonObject();

            requirementItem.addProperty("id", requirement.getRequirementId());

            switch (value.getValueType()) {
                case BOOL:
                    requirementItem.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                    jsonArray.add(requirementItem);
                    break;
                case NUM:
                case NUM_LIST:
                case ENUM:
                    requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                    jsonArray.add(requirementItem);
                    break;
                case STR:
                    requirementItem.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                    jsonArray.add(requirementItem);
                    break;
                default:
                    break;
            }
        }

        return jsonArray.isEmpty() ? null : jsonArray;
    }

    /**
     * Casts the body to JsonObject; a null body gives null, and no array leaves the body
     * unchanged.
     */
    public static JsonObject addRequirementsToJson(JsonElement body, List requirements, String key,
                                                   List requirementStates, boolean first, boolean second) {
        JsonObject jsonBody = null;

        if (body != null) {
            jsonBody = (JsonObject) body;
            JsonArray requirementsArray = OrderManager.buildRequirementsJson(requirements, requirementStates, first, second);

            if (requirementsArray != null) {
                jsonBody.add(key, requirementsArray);
            }
        }

        return jsonBody;
    }

    public static JsonObject addRequirementsFromOrder(JsonElement body, String key, JaldaToOrder2 order) {
        JsonObject jsonBody = null;

        if (body != null) {
            jsonBody = (JsonObject) body;
            JsonArray requirementsArray = buildRequirementsArray(order);

            if (requirementsArray != null) {
                jsonBody.add(key, requirementsArray);
            }
        }

        return jsonBody;
    }

    /**
     * Both failures surface when subscribed, not as thrown exceptions: no selected order, or no
     * phone.
     */
    public Single deleteSpecialOrder() {
        JaldaToOrder specialOrder = getJaldaToOrder();

        if (specialOrder == null) {
            ErrorLogger.getInstance().logWarning(OrderFacade.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();

        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkSpecialOrder(specialOrder, phone));
        }

        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * Same checks as deleteSpecialOrder, but for the current created order, sent through
     * rejectOrder.
     */
    public Single rejectCurrentOrder() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            ErrorLogger.getInstance().logWarning(OrderFacade.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();

        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkOrderDeletable(currentOrder, phone));
        }

        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * Sends the given order through the same rejectOrder call as rejectCurrentOrder.
     */
    public Single rejectOrder(JaldaToOrder2 targetOrder) {
        if (targetOrder == null) {
            ErrorLogger.getInstance().logWarning(OrderFacade.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();

        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkOrderEditable(targetOrder, phone));
        }

        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * Cancels the current created order through cancelCreatedOrder; the cache is not changed here.
     */
    public Single cancelCurrentOrder() {
        JaldaToOrder2 currentOrder = getCurrentOrder();

        if (currentOrder == null) {
            ErrorLogger.getInstance().logWarning(OrderFacade.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();

        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkOrderCancellable(currentOrder, phone));
        }

        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    public Single cancelOrder(JaldaToOrder2 targetOrder) {
        if (targetOrder == null) {
            ErrorLogger.getInstance().logWarning(OrderFacade.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        String phone = AuthManager.getInstance().getPhone();

        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkOrderAvailable(targetOrder, phone));
        }

        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * The JSON body is built now from the order's current state, so changes made after this call
     * are not sent. The addresses are saved after the update before the result is passed on.
     */
    public Single sendOrderUpdate(JaldaToOrder2 targetOrder) {
        JsonObject body = buildUpdateJson(targetOrder);
        return Single.fromCallable(() -> updateOrder(body))
                .flatMap(result -> saveUpdatedAddresses(targetOrder, (UpdatedOrder.UpdateResult) result))
                .map(result -> adaptUpdateResult((UpdatedOrder.UpdateResult) result));
    }

    public Single fetchBundleById(long bundleId) {
        return Single.fromCallable(() -> loadBundleById(bundleId));
    }

    public Single fetchSpecialBundles() {
        return Single.fromCallable(() -> loadSpecialBundles());
    }

    /**
     * The authorisation and client permission checks run now; the load and setBundle run on
     * subscription.
     */
    public Single loadTransportBundle() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();
        return Single.fromCallable(() -> loadCarsForOrder(phone, login))
                .doOnSuccess(bundle -> setBundle((CarsForOrderBundle) bundle));
    }

    /**
     * Merges the loaded bundles into the map and re-finds the selected bundle; the Single emits
     * the map.
     */
    public Single loadOrdersMap() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();
        boolean pollsAvailable = PollsRepository.getInstance().isAvailable();
        return Single.fromCallable(() -> loadBundleList(phone, login, pollsAvailable))
                .map(list -> buildOrdersMap((List) list));
    }

    /**
     * Answers from the cached list without a request once types are loaded; the permission checks
     * still run first.
     */
    public Single loadWorkTypes() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        if (workTypes != null && !workTypes.isEmpty()) {
            return Single.just(workTypes);
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();
        return Single.fromCallable(() -> loadSpecialWorkTypes(phone, login))
                .map(list -> setWorkTypes((List) list));
    }

    /**
     * Ticks immediately and then every 10 seconds for the selected bundle. The phone and key are
     * read once, when this is called.
     */
    public Flowable observeBundleOrders() {
        String phone = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        boolean pollsAvailable = PollsRepository.getInstance().isAvailable();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadBundlesWithCache(phone, vtmKey, pollsAvailable, (Long) tick))
                .map(list -> updateOrderFromList((List) list));
    }

    /**
     * The order id is fixed when this is called; with no current order it polls id "0". A failed
     * tick ends the stream.
     */
    public Flowable observeCurrentOrderState() {
        JaldaToOrder2 currentOrder = getCurrentOrder();
        String id = String.valueOf(currentOrder != null ? currentOrder.getId() : 0L);
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> getCreatedBundleStateResponse(id, (Long) tick))
                .map(response -> getCreatedOrderResponse((CreatedBundleStateResponse) response));
    }

    /**
     * Each tick merges the answer into the bundle map and re-finds the selected bundle; an error
     * on any tick ends the stream.
     */
    public Flowable observeOrderBundles() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Flowable.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Flowable.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Flowable.error(new IOException("access restricted"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();
        boolean pollsAvailable = PollsRepository.getInstance().isAvailable();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadOrderBundles(phone, login, pollsAvailable, (Long) tick))
                .map(list -> updateBundleCache((List) list));
    }

    /**
     * An unauthorised user gets an error Completable; otherwise the orders are loaded, given
     * timezones and swap in as the new cache.
     */
    public Completable loadActiveOrders() {
        ErrorLogger.getInstance().logDebug(JaldaToOrderManager.class, "LOADING", "I started");

        if (!AuthManager.getInstance().isAuthorized()) {
            return Observable.error(new IOException()).ignoreElements();
        }

        return Single.fromCallable(() -> loadSpecialOrders())
                .flatMap(list -> loadBundleStates((List) list))
                .map(list -> cacheOrdersFromList((List) list))
                .ignoreElement();
    }

    /**
     * Each tick replaces the cache with that day's orders, but an empty answer leaves the previous
     * cache in place.
     */
    public Flowable observeOrdersByDate(Date date, String activeOnly) {
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> loadOrdersByDate(date, activeOnly, (Long) tick))
                .map(list -> cacheOrdersAndReturn((List) list));
    }

    public Completable clearOrders() {
        return manager.createCancelTask();
    }

    /**
     * Ids of 0 or less fail at once; the loaded list is stored as requirementStates.
     */
    public Single loadBundleDetails(long bundleId) {
        if (bundleId <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        boolean pollsAvailable = PollsRepository.getInstance().isAvailable();
        return Single.fromCallable(() -> fetchBundleDetails(bundleId, phone, vtmKey, pollsAvailable))
                .map(list -> setRequirementStates((List) list));
    }

    /**
     * Unlike the other methods, bad input is thrown at once instead of being returned as an error;
     * the cache entry goes only after the delete completes.
     */
    public Completable deleteOrder(JaldaToOrder2 targetOrder) {
        if (targetOrder == null) {
            throw new IllegalArgumentException("order is null");
        }

        HashMap orders = ordersById;

        if (orders == null || orders.get(targetOrder.getId()) == null) {
            throw new IllegalArgumentException("order not exists");
        }

        return manager.deleteOrder(targetOrder).doOnComplete(() -> removeOrderFromCache(targetOrder));
    }

    /**
     * Returns the server's Boolean as is; startWork maps false to an error.
     */
    public Single confirmBundle() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();
        return Single.fromCallable(() -> validateOrderRequest(phone, login));
    }

    public Single requestCurrentOrderCheck() {
        return Single.fromCallable(() -> checkCurrentOrder());
    }

    public Single loadAvailableDates() {
        return Single.fromCallable(() -> loadRequirements())
                .map(list -> convertDates((List) list));
    }

    /**
     * forceReload clears the cached list in place before the empty check, so a fresh request
     * follows.
     */
    public Single loadBundlesHistory(boolean forceReload) {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String login = LocationProvider.getInstance().getLogin();

        if (forceReload && requirementsList != null)
            requirementsList.clear();

        if (requirementsList != null && !requirementsList.isEmpty()) {
            return Single.just(requirementsList);
        }

        return Single.fromCallable(() -> loadBundlesByToken(phone, login))
                .map(list -> setRequirements((List) list));
    }

    /**
     * The id passed in, not the selected one, drives the merge, which also re-finds the selected
     * order.
     */
    public Single loadBundleOrders(long bundleId) {
        if (bundleId <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String phone = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        boolean pollsAvailable = PollsRepository.getInstance().isAvailable();
        return Single.fromCallable(() -> loadBundleOrdersById(bundleId, phone, vtmKey, pollsAvailable))
                .map(list -> updateOrderBundleList(bundleId, (List) list));
    }

    /**
     * The first launch time is saved only after the finish request succeeds.
     */
    public Completable finishSpecialOrder() {
        return Completable.fromAction(() -> sendFinishSpecialOrder())
                .doOnComplete(() -> saveFirstLaunchTime());
    }

    /**
     * isMultiOrder and the addresses are captured now: multi means orders were already cached
     * before this one.
     */
    public Single createOrder() {
        String phone = AuthManager.getInstance().getPhone();
        boolean isMultiOrder = hasOrdersCache();
        JaldaToOrderParams params = draftOrder;
        List addresses = params != null && params.getAddresses() != null ? draftOrder.getAddresses() : new ArrayList<>();
        return Single.fromCallable(() -> createOrderFromDraft(phone))
                .flatMap(response -> saveCreatedAddresses(addresses, (OrderForCreatingResponse) response))
                .map(response -> onOrderCreated(isMultiOrder, (OrderForCreatingResponse) response));
    }

    /**
     * The transport bundle must have been loaded; incorrect data fails with its message wrapped
     * between ^^^ markers.
     */
    public Single createBundle() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();

        if (info == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!info.isCanUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }

        CarsForOrderBundle bundle = transportBundle;

        if (bundle == null) {
            return Single.error(new IOException("parameter error"));
        }

        if (bundle.isIncorrectData()) {
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", transportBundle.getIncorrectDataMsg())));
        }

        String phone = AuthManager.getInstance().getPhone();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        return Single.fromCallable(() -> createOrderBundle(phone, uncreatedOrder, info))
                .flatMap(response -> saveBundleAddresses(uncreatedOrder, (CreateOrderBundleResponse) response))
                .map(response -> onBundleCreated((CreateOrderBundleResponse) response));
    }

    public Single loadOrderState(String id) {
        return Single.fromCallable(() -> fetchOrderState(id));
    }

    // --- What the map shows of special transport ---

    public OrderBundle getCurrentBundle() {
        return getOrderBundle();
    }

    public JaldaToOrderParams getOrderParams() {
        return getDraftOrder();
    }

    /** The orders of the current bundle. */
    public List<JaldaToOrder> getOrders() {
        // Skips any element that is not a JaldaToOrder, so the result has a fixed element type.
        List<JaldaToOrder> orders = new ArrayList<>();
        for (Object item : getCurrentBundleOrders()) {
            if (item instanceof JaldaToOrder) {
                orders.add((JaldaToOrder) item);
            }
        }
        return orders;
    }

    /** Free crews are shown until the current order has its crew. */
    public boolean isFreeCrewsVisible() {
        // True when no order is selected or its crew is not yet known.
        JaldaToOrder2 order = getCurrentOrder();
        return order == null || order.getCrew() == null;
    }

    /** Free crews may be shown where special transport can be ordered. */
    public boolean isFreeCrewsAllowed() {
        return JaldaToFlags.isJaldaToAvailable();
    }

    /** The current order's crew is hidden while it has no position to show. */
    public boolean isCrewHidden() {
        // Hidden when there is no order or crew, or when the crew has no coordinates.
        JaldaToOrder2 order = getCurrentOrder();
        return order == null || order.getCrew() == null || !order.getCrew().withCoordinates();
    }
}
