/*
 * Keeps, in one shared instance, the order being made, the created orders with the one followed,
 * and the estimate, crew choice, chat, rating and screen state around them. Most server work is
 * wrapped in RxJava sources around ApiClient calls that return their Response directly, so each
 * runs on whatever thread subscribes. dataOf turns a failed call or a nonzero code into an
 * IOException. Operator switches come from loadSettings and are read through flag and intSetting;
 * switches the screens set live in the flags map and are read through local. notifyOrderChanged
 * pushes to orderChanges, from which getOrderSubject and observeOrders build fresh snapshots.
 */
package app.order;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.order_provider.internal.IncorrectAttribute;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import location.LocationProvider;
import retrofit2.Response;

/**
 * The order being made on the main screen (the uncreated order), the orders already created and the
 * one the client follows (the active order), with the preliminary cost and the order screens' flow
 * state. Orders are loaded and refreshed from the main server through ApiClient.
 */
public class OrderFacade {

    /** The one facade; Kotlin callers read it as OrderFacade.instance. */
    public static final OrderFacade instance = new OrderFacade();

    /**
     * One Gson instance builds every request body and parses every answer in the class.
     */
    private final Gson gson = new Gson();

    /**
     * Never null: setUncreatedOrder and every reset put a fresh UncreatedOrder here rather than
     * null, so callers read its members without checks.
     */
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    /**
     * Each read and write of this list is wrapped in synchronized(orders); getOrders hands out
     * copies, so callers can iterate freely.
     */
    private final List<CreatedOrder> orders = new ArrayList<>();
    /**
     * The followed order. When it is null, getCurrentOrder falls back to the last stored order, so
     * many getters below still answer for some order.
     */
    private CreatedOrder activeOrder;
    private UpdatedOrder updatedOrder;
    /**
     * The last estimate. The cost getters, hasSpecialCost and getPreliminaryTrack read it; the
     * various clear methods set it to null.
     */
    private OrderPreliminaryInfo preliminaryInfo;
    /**
     * The order the last estimate was computed for; getPreliminaryOrder answers the draft while
     * this is null.
     */
    private UncreatedOrder preliminaryOrder;
    private CrewInfo selectedCrew;
    /**
     * The crew a panel shows (setSelectedCrewInfo) before a choice; clearSelectedCrew and
     * clearCrewInfo drop it together with the chosen crew.
     */
    private CrewInfo pendingCrew;
    private String comment;
    /**
     * An id made active before its order was stored. loadOrder, submitOrder and setSyncRequired
     * turn it into the active order once the order arrives, then clear it.
     */
    private String pendingOrderId;
    /** The index of the destination (stop) being edited; -1 for none. */
    private int stopIndex = -1;
    /**
     * Replaced, never set to null, by clearDraft and clearOrderSession; hasSavedOrder still guards
     * against null.
     */
    private OrderDraft orderCache = new OrderDraft();
    /**
     * restoredOrder and orderForRetry are read back only as null checks (isRestoringOrder,
     * isSavedOrderActive, isRetryAllowed).
     */
    private Object restoredOrder;
    private Object orderForRetry;
    private Object searchInfo;
    private AddressBeforeCreating cachedDestinationAddress;
    /**
     * Cleared in place by setSelectedRequirements(null), so a list a caller got earlier from
     * getRequirementIds sees the clear too.
     */
    private List<Integer> requirementIds = new ArrayList<>();
    /**
     * Starts holding TRUE, so each new subscriber of getOrderSubject, observeOrders or
     * orderChanges gets a snapshot at once. notifyOrderChanged emits TRUE again.
     */
    private final BehaviorSubject<Boolean> orderChanges = BehaviorSubject.createDefault(Boolean.TRUE);

    // ---- flow state the screens set and read back ----
    private boolean multiOrder;
    private boolean specialFlow;
    private boolean marginAnimationPending;
    private boolean latestMessageRead = true;
    private boolean crewUnavailable;
    /**
     * Set by createOrder while a creation is in flight. It makes canCreateOrder false and turns a
     * second createOrder call into a Single that never emits.
     */
    private boolean orderCreating;
    private boolean updatingOrder;
    private boolean openedFromOrdersList;
    /**
     * True while startRefreshing runs. It stops a second refresh from starting and makes
     * isPriceReady false and isLoading true.
     */
    private boolean refreshing;
    /**
     * The draft put aside by prepareUncreatedOrder until restoreUncreatedOrder puts it back; the
     * object itself is kept, not a copy.
     */
    private UncreatedOrder savedUncreatedOrder;
    /**
     * Order ids, as decimal strings, whose card payment is awaited; filled and emptied by
     * setPaymentPending and cleared by the payment clear methods.
     */
    private final java.util.Set<String> pendingPayments = new java.util.HashSet<>();
    /**
     * volatile because loadSettings replaces it from a background thread while screens read flags
     * on others. It is always replaced whole, never changed in place, so a reader sees either the
     * old object or the new one.
     */
    private volatile JsonObject settings = new JsonObject();
    /** The server's last answer for each order (what the order's model does not keep, as its cancel cost). */
    private final Map<Long, JsonObject> answers = new java.util.concurrent.ConcurrentHashMap<>();
    /** The orders the client asked to cancel. */
    private final java.util.Set<Long> cancelRequested = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Read by cancelOrder and reset to null after a successful cancel, so a reason applies to one
     * cancel only.
     */
    private com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason cancelReason;
    /** Cost requests sent and not answered yet. */
    private volatile int costRequests;
    /**
     * A ConcurrentHashMap, because calculateCost writes a flag from whatever thread runs the
     * request while the screens read flags elsewhere.
     */
    private final Map<String, Boolean> flags = new java.util.concurrent.ConcurrentHashMap<>();

    private OrderFacade() {
        // The settings request starts when the instance is built, on an io thread. If it fails the
        // error is swallowed and the settings stay empty: every flag reads false and each
        // intSetting answers its fallback until a later loadSettings succeeds.
        loadSettings().subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
    }

    public static OrderFacade getInstance() {
        return instance;
    }

    // ---- the order being made ----

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    /** The order the main screen edits; the same as getUncreatedOrder(). */
    public UncreatedOrder getOrder() {
        return uncreatedOrder;
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        // Null becomes a fresh draft, so uncreatedOrder stays non-null.
        this.uncreatedOrder = order != null ? order : new UncreatedOrder();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        // Works on a copy of the draft's addresses and hands the copy back through setAddresses.
        // Index 0 is the departure: with no addresses it is appended, otherwise the first address
        // is replaced and the stops behind it stay.
        List<AddressBeforeCreating> addresses = new ArrayList<>(uncreatedOrder.getAddresses());
        if (addresses.isEmpty()) {
            addresses.add(address);
        } else {
            addresses.set(0, address);
        }
        uncreatedOrder.setAddresses(addresses);
        notifyOrderChanged();
    }

    public AddressBeforeCreating getDestinationAddress() {
        return uncreatedOrder.getDestinationAddress();
    }

    public AddressBeforeCreating getArrivalAddress() {
        // The same value as getDestinationAddress, under the arrival name.
        return uncreatedOrder.getDestinationAddress();
    }

    public void setCachedDestinationAddress(AddressBeforeCreating address) {
        this.cachedDestinationAddress = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPreOrder() {
        return uncreatedOrder.isPrior();
    }

    public boolean hasRequiredAddresses() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        // A departure known only by its text does not count; it needs coordinates.
        return departure != null && departure.withCoordinates();
    }

    /** The index of the stop being edited (the same value as getRetryCount). */
    public int getSelectedCrewGroup() {
        return stopIndex;
    }

    public void setSelectedCrewGroup(int index) {
        this.stopIndex = index;
    }

    public void clearCrewGroup() {
        this.stopIndex = -1;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo crew) {
        this.selectedCrew = crew;
    }

    public void clearSelectedCrew() {
        this.selectedCrew = null;
        // The pending (shown) crew goes too, so no crew from the earlier choice stays on a panel.
        this.pendingCrew = null;
    }

    public boolean isCrewSelected() {
        return selectedCrew != null;
    }

    public CrewInfo getPendingCrew() {
        return pendingCrew;
    }

    public void setRetryCount(int index) {
        // Writes the same stopIndex as setSelectedCrewGroup, so a retry count and a stop index
        // cannot be held at the same time.
        this.stopIndex = index;
    }

    public int getRetryCount() {
        return stopIndex;
    }

    public void saveSearchInfo(Object info) {
        this.searchInfo = info;
    }

    public List<Integer> getRequirementIds() {
        return requirementIds;
    }

    public OrderDraft getOrderCache() {
        return orderCache;
    }

    public void clearDraft() {
        orderCache = new OrderDraft();
    }

    public void resetDraftOrder() {
        // Resets what belongs to the draft: the addresses, comment, chosen and shown crew, cached
        // destination and estimate. preliminaryOrder and preliminaryTrack are left to
        // clearPreliminaryState.
        uncreatedOrder = new UncreatedOrder();
        comment = null;
        selectedCrew = null;
        pendingCrew = null;
        cachedDestinationAddress = null;
        preliminaryInfo = null;
        // Dropping crew_selection_started makes isCrewSelectionActive false for the next draft.
        flags.remove("crew_selection_started");
        notifyOrderChanged();
    }

    public void setRestoredOrder(Object savedOrder) {
        this.restoredOrder = savedOrder;
    }

    public void setOrderForRetry(Object order) {
        this.orderForRetry = order;
    }

    public boolean isRetryAllowed() {
        return orderForRetry != null;
    }

    // ---- preliminary cost ----

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    /** The cost came for a client allowed auctions: the order checks' auction steps read it. */
    public boolean hasPreliminaryInfo() {
        // Needs both a held estimate and the payment manager's auction switch; either one missing
        // gives false.
        return preliminaryInfo != null && app.payments.PaymentManager.getInstance().isAuctionEnabled();
    }

    public void clearPreliminaryInfo() {
        preliminaryInfo = null;
    }

    public UncreatedOrder getPreliminaryOrder() {
        // Without an estimated order on record, the live draft stands in.
        return preliminaryOrder != null ? preliminaryOrder : uncreatedOrder;
    }

    public boolean isPriceReady() {
        // False during startRefreshing even when an estimate is held, so the price is not shown
        // while the orders reload.
        return preliminaryInfo != null && !isRefreshing();
    }

    /** Asks the server for the cost of the order being made, paid with the given card. */
    /** Asks the server for the cost of the order being made, or without one of the order followed, paid with the given card. */
    public Completable calculatePreliminaryCost(String cardId) {
        CreatedOrder followed = getCurrentOrder();
        // A draft with a departure always wins. Without one, and with a followed order that has
        // addresses, the followed order's route is estimated instead.
        if (hasUncreatedOrder() || followed == null || followed.getAddresses() == null) {
            return calculateCost(uncreatedOrder, cardId, crewGroupId());
        }
        // For example, with no draft departure and order 42 followed with three addresses, the
        // three are turned into before-creating addresses and sent with order 42's own crew group
        // rather than the chosen one.
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        for (AddressAfterCreating address : followed.getAddresses()) {
            addresses.add(new AddressBeforeCreating(address));
        }
        UncreatedOrder route = new UncreatedOrder();
        route.setAddresses(addresses);
        return calculateCost(route, cardId, followed.getCrewGroupId());
    }

    public Single<OrderPreliminaryInfo> calculatePreliminaryCost(UncreatedOrder order) {
        return calculateCost(order, null, crewGroupId()).andThen(Single.fromCallable(this::publishPreliminaryInfo));
    }

    private Completable calculateCost(UncreatedOrder order, String cardId, int crewGroupId) {
        return Completable.fromAction(() -> {
            // The body starts as the order's own serialised fields. The requirements are added
            // only when the order is the live draft object (an identity check), not for a route
            // built from a followed order.
            JsonObject body = gson.toJsonTree(order).getAsJsonObject();
            if (order == uncreatedOrder) {
                body.add("requirements", gson.toJsonTree(requirements.RequirementsManager.getInstance().getRequirements(true)));
            }
            // A null card id sends no card_id; a crew group of 0 or below sends no crew_group_id.
            if (cardId != null) {
                body.addProperty("card_id", cardId);
            }
            if (crewGroupId > 0) {
                body.addProperty("crew_group_id", crewGroupId);
            }
            // The call returns its Response directly, so it runs on the thread that subscribes to
            // this Completable.
            Response<JsonObject> response = ApiClient.getInstance().calculateCost(authToken(), body);
            JsonObject data = dataOf(response);
            // The order and the estimate are stored only after dataOf has accepted the answer; a
            // failed request keeps the previous estimate.
            preliminaryOrder = order;
            preliminaryInfo = gson.fromJson(data, OrderPreliminaryInfo.class);
            // Clearing this flag stops needsPreliminaryCost from asking again until
            // setNeedToCalculateCost(true).
            setFlag("need_to_calculate_cost", false);
        }).doOnSubscribe(request -> countCostRequest(1)).doFinally(() -> countCostRequest(-1));
    }

    /**
     * synchronized because += on a volatile field is not atomic. calculateCost adds 1 when
     * subscribed and subtracts 1 in doFinally on success, error or dispose, so isCostPending is
     * true only while a request is in flight.
     */
    private synchronized void countCostRequest(int delta) {
        costRequests += delta;
    }

    // ---- created orders ----

    public List<CreatedOrder> getOrders() {
        synchronized (orders) {
            // A copy taken under the lock, so callers can iterate while another thread changes the
            // list.
            return new ArrayList<>(orders);
        }
    }

    public int getOrdersCount() {
        synchronized (orders) {
            return orders.size();
        }
    }

    /** With activeOnly, only the orders not yet finished or cancelled count. */
    public int getOrdersCount(boolean activeOnly) {
        return activeOnly ? getActiveOrdersCount() : getOrdersCount();
    }

    public int getActiveOrdersCount() {
        int count = 0;
        // Counts over a copy. An order counts while its state is not finished, aborted or
        // cancelled, and a null state counts as active.
        for (CreatedOrder order : getOrders()) {
            if (!isFinished(order)) {
                count++;
            }
        }
        return count;
    }

    public int getActiveOrdersCount(boolean activeOnly) {
        return getOrdersCount(activeOnly);
    }

    public List<CreatedOrder> filterOrders(List<CreatedOrder> list) {
        List<CreatedOrder> filtered = new ArrayList<>();
        // A null list gives an empty list; null entries and finished orders are dropped.
        if (list != null) {
            for (CreatedOrder order : list) {
                if (order != null && !isFinished(order)) {
                    filtered.add(order);
                }
            }
        }
        return filtered;
    }

    private static boolean isFinished(CreatedOrder order) {
        // States are compared with equals on the literal, so a null state never counts as
        // finished.
        String state = order.getState();
        return "finished".equals(state) || "aborted".equals(state) || "cancelled".equals(state);
    }

    public CreatedOrder getActiveOrder() {
        return activeOrder;
    }

    /** The order the screens show: the active one, else the latest created. */
    public CreatedOrder getCurrentOrder() {
        // The active order wins. Otherwise the last element of the list is used, which is the last
        // order appended by putOrder or the last one in a loadOrders answer.
        if (activeOrder != null) {
            return activeOrder;
        }
        synchronized (orders) {
            // Null only when nothing is active and nothing is stored.
            return orders.isEmpty() ? null : orders.get(orders.size() - 1);
        }
    }

    public CreatedOrder getCreatedOrder() {
        return getCurrentOrder();
    }

    public boolean hasActiveOrder() {
        return activeOrder != null;
    }

    public void setActiveOrder(CreatedOrder order) {
        this.activeOrder = order;
        // A non-null order is also stored, replacing any with the same id. Null only empties the
        // active slot and keeps the list.
        if (order != null) {
            putOrder(order);
        }
    }

    /** Makes the stored order with this id the active one; refreshes it from the server when asked. */
    public void setActiveOrder(String orderId, boolean reload, boolean notify) {
        // With no stored order of that id the active slot becomes null and the id is kept as
        // pending. A later loadOrder of that id then takes the active slot.
        CreatedOrder order = findOrder(orderId);
        this.activeOrder = order;
        this.pendingOrderId = order == null ? orderId : null;
        if (reload && orderId != null) {
            // The reload runs in the background with its errors dropped; this method does not wait
            // for it, and notify below fires before it ends.
            loadOrder(orderId).subscribeOn(Schedulers.io()).ignoreElement().onErrorComplete().subscribe();
        }
        if (notify) {
            notifyOrderChanged();
        }
    }

    /** The same, for an id the push screen holds as a number. */
    public void setActiveOrder(long orderId, boolean reload, boolean notify) {
        setActiveOrder(String.valueOf(orderId), reload, notify);
    }

    public void setPendingOrderId(String orderId) {
        this.pendingOrderId = orderId;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public CrewInfo getCrewInfo() {
        CreatedOrder order = getCurrentOrder();
        return order == null ? null : order.getAssignedCrew();
    }

    public CrewInfo getAssignedCrewInfo() {
        return activeOrder == null ? null : activeOrder.getAssignedCrew();
    }


    public TaxophoneTimeZone getTimeZone() {
        return uncreatedOrder.getDepartureTimezone();
    }

    public void removeCreatedOrder(long orderId) {
        synchronized (orders) {
            // Walks backwards so removing an element does not skip the next one; every entry with
            // that id is removed.
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).getOrderId() == orderId) {
                    orders.remove(i);
                }
            }
        }
        // The active order goes too when it has that id, so getCurrentOrder falls back to the last
        // stored order.
        if (activeOrder != null && activeOrder.getOrderId() == orderId) {
            activeOrder = null;
        }
        notifyOrderChanged();
    }

    public void clearOrders() {
        synchronized (orders) {
            orders.clear();
        }
        // Unlike removeCreatedOrder, this also forgets the pending update (updatedOrder).
        activeOrder = null;
        updatedOrder = null;
        notifyOrderChanged();
    }

    public void clearCurrentOrder() {
        activeOrder = null;
        updatedOrder = null;
    }

    /** Forgets the order being made and the one followed, keeping the list of created orders. */
    public void clearOrder() {
        // The stop index is reset to -1; pendingOrderId and the flow switches are left as they
        // are.
        resetDraftOrder();
        clearCurrentOrder();
        clearCrewGroup();
    }

    public void resetOrderState() {
        // Beyond the draft, forgets the retry and restored markers and leaves the special and
        // combined flows; the stored orders and the followed order stay.
        resetDraftOrder();
        clearCrewGroup();
        orderForRetry = null;
        restoredOrder = null;
        specialFlow = false;
        multiOrder = false;
    }

    public void clearOrderSession() {
        // Order of steps: the draft state first, then the stored and followed orders, then a fresh
        // order cache.
        resetOrderState();
        clearOrders();
        orderCache = new OrderDraft();
    }

    private CreatedOrder findOrder(String orderId) {
        synchronized (orders) {
            for (CreatedOrder order : orders) {
                // Ids are compared as decimal strings, so "42" matches order 42 but "042" matches
                // nothing.
                if (String.valueOf(order.getOrderId()).equals(orderId)) {
                    return order;
                }
            }
        }
        return null;
    }

    private void putOrder(CreatedOrder order) {
        synchronized (orders) {
            // A matching id is replaced in place, keeping the list order; a new id is appended and
            // so becomes getCurrentOrder's fallback.
            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getOrderId() == order.getOrderId()) {
                    orders.set(i, order);
                    return;
                }
            }
            orders.add(order);
        }
    }

    /** Loads the order's state from the server and keeps it; it becomes the active one when awaited. */
    /** Reloads the order with this id into the store; completes once it is there. */
    public Completable loadOrder(long orderId) {
        return loadOrder(String.valueOf(orderId)).ignoreElement();
    }

    public Single<CreatedOrder> loadOrder(String orderId) {
        return Single.fromCallable(() -> {
            // fetchOrder throws on any failed answer, so the store changes only on success.
            CreatedOrder order = fetchOrder(orderId);
            putOrder(order);
            // The fetched order takes the active slot when nothing is active, when it is the
            // active order refreshed, or when its id was pending. For example, with order 7 active
            // and no pending id, loading 9 stores 9 and keeps 7 active.
            if (activeOrder == null || String.valueOf(activeOrder.getOrderId()).equals(orderId)
                    || Objects.equals(pendingOrderId, orderId)) {
                activeOrder = order;
                pendingOrderId = null;
            }
            notifyOrderChanged();
            return order;
        });
    }

    /** Reloads the active (or pending) order. */
    public Single<CreatedOrder> loadCurrentOrder() {
        CreatedOrder order = getCurrentOrder();
        // The pending id is used only when no order is stored at all. With neither, the Single
        // fails with an IOException.
        String id = order != null ? String.valueOf(order.getOrderId()) : pendingOrderId;
        if (id == null) {
            return Single.error(new IOException("no current order"));
        }
        return loadOrder(id);
    }

    public Single<CreatedOrder> loadOrderInfo(String orderId) {
        // Stores the fresh order but never changes the active slot and does not notify listeners.
        return Single.fromCallable(() -> {
            CreatedOrder order = fetchOrder(orderId);
            putOrder(order);
            return order;
        });
    }

    /** As loadOrderInfo; the client's name is sent so the server answers for that passenger. */
    public Single<CreatedOrder> loadOrderInfo(String orderId, String clientName) {
        return loadOrderInfo(orderId);
    }

    private CreatedOrder fetchOrder(String orderId) throws IOException {
        // Of the fixed arguments, only the signed-in switch and the vtm key depend on state.
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken(), orderId, true, null,
                true, true, true, !isAnonymousOrder(), null, vtmKey(), true, false);
        JsonObject data = dataOf(response);
        CreatedOrder order = gson.fromJson(data, CreatedOrder.class);
        // A null parse result becomes an IOException naming the id, so callers never store a null
        // order.
        if (order == null) {
            throw new IOException("order " + orderId + " not found");
        }
        // The raw answer is kept by order id so that cancelCost can read fields the order model
        // does not hold.
        answers.put(order.getOrderId(), data);
        return order;
    }

    /** Refreshes every stored order from the server. */
    public void startRefreshing() {
        // refreshing also guards against re-entry: a call while a run is going returns at once.
        if (refreshing) {
            return;
        }
        refreshing = true;
        Completable.fromAction(() -> {
            // Orders are fetched one by one from a copy. The first failure ends the run, and its
            // error is swallowed by onErrorComplete.
            for (CreatedOrder order : getOrders()) {
                putOrder(fetchOrder(String.valueOf(order.getOrderId())));
            }
            // The active slot is pointed at the freshly stored copy with the same id.
            if (activeOrder != null) {
                activeOrder = findOrder(String.valueOf(activeOrder.getOrderId()));
            }
        }).doFinally(() -> {
            // doFinally runs on success, error and dispose, so the flag always clears and
            // listeners hear that the run ended.
            refreshing = false;
            notifyOrderChanged();
        }).subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
    }

    private boolean isRefreshing() {
        return refreshing;
    }

    // ---- chat ----

    /** Sends a chat message to the driver of the active order. */
    public Completable sendChatMessage(String message) {
        CreatedOrder order = getCurrentOrder();
        // With no current order the id is null, and the sender below fails with
        // IllegalStateException when subscribed.
        return sendChatMessage(message, order == null ? null : String.valueOf(order.getOrderId()), vtmKey());
    }

    /** Sends the chat screen's message for the current order; emits true once the server took it. */
    public Single<Boolean> sendChatMessage(com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage message) {
        return sendChatMessage(message.getText()).toSingleDefault(true);
    }

    /** Sends the message to the chat of the given order; true once the server took it. */
    public Single<Boolean> sendChatMessage(com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage message, long orderId, String vtmKey) {
        return sendChatMessage(message.getText(), String.valueOf(orderId), vtmKey).toSingleDefault(true);
    }

    public Completable sendChatMessage(String message, String orderId, String vtmKey) {
        return Completable.fromAction(() -> {
            // The check runs inside fromAction, so the missing id surfaces as the Completable's
            // error rather than a throw at call time.
            if (orderId == null) {
                throw new IllegalStateException("no order to send the message for");
            }
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            body.addProperty("message", message);
            dataOf(ApiClient.getInstance().sendChatMessage(authToken(), vtmKey, body));
            // Sending a message counts as having read the latest one.
            latestMessageRead = true;
        });
    }

    public void setLatestMessageRead(boolean read) {
        this.latestMessageRead = read;
    }

    public void clearChatMessages() {
        latestMessageRead = true;
        // chatMessages is always touched under its own monitor, here, in fetchMessages and in
        // getUnreadMessagesCount.
        synchronized (chatMessages) {
            chatMessages.clear();
        }
    }

    /** Offers the client's price for the order in auction mode. */
    /** Emits true once the server took the auction offer. */
    public Single<Boolean> sendAuctionRequest(Object param) {
        return Completable.fromAction(() -> {
            // The param is serialised as it is; one that does not serialise to a JSON object makes
            // getAsJsonObject throw, which fails the Single.
            JsonObject body = gson.toJsonTree(param).getAsJsonObject();
            dataOf(ApiClient.getInstance().sendAuctionRequest(authToken(), body));
        }).toSingleDefault(Boolean.TRUE);
    }

    public boolean isAuction(CrewType crewType) {
        return crewType != null && crewType.canUseAuctionOrders();
    }

    // ---- routes ----

    /** True when the drawn positions and the order's track are not the same points. */
    public boolean isTrackChanged(List<?> positions, MapGeoPosition[] track) {
        // Both null means unchanged; exactly one null means changed.
        if (positions == null || track == null) {
            return positions != null || track != null;
        }
        // A different count is a change without any point being compared.
        if (positions.size() != track.length) {
            return true;
        }
        for (int i = 0; i < track.length; i++) {
            // Points are matched index by index within 1e-6 degrees on each axis, about a tenth of
            // a metre. For example, a drawn latitude of 55.7500004 against 55.75 is unchanged,
            // while 55.75002 is a change. An element of an unknown type counts as a change.
            double[] drawn = coordinates(positions.get(i));
            if (drawn == null
                    || Math.abs(drawn[0] - track[i].getLatitude()) > 1e-6
                    || Math.abs(drawn[1] - track[i].getLongitude()) > 1e-6) {
                return true;
            }
        }
        return false;
    }

    public boolean routesDiffer(List<?> positions, MapGeoPosition[] track) {
        return isTrackChanged(positions, track);
    }

    public boolean isTrackChanged(MapGeoPosition[] positions, MapGeoPosition[] track) {
        // Arrays.asList wraps the array without copying it.
        return isTrackChanged(positions == null ? null : java.util.Arrays.asList(positions), track);
    }

    public boolean routesDiffer(MapGeoPosition[] positions, MapGeoPosition[] track) {
        return isTrackChanged(positions, track);
    }

    /**
     * Accepts the point types of the three map libraries imported here (Google Maps, osmdroid,
     * Yandex MapKit) and MapGeoPosition; any other type, or null, gives null.
     */
    private static double[] coordinates(Object position) {
        if (position instanceof LatLng) {
            return new double[]{((LatLng) position).latitude, ((LatLng) position).longitude};
        }
        if (position instanceof org.osmdroid.util.GeoPoint) {
            org.osmdroid.util.GeoPoint point = (org.osmdroid.util.GeoPoint) position;
            return new double[]{point.getLatitude(), point.getLongitude()};
        }
        if (position instanceof com.yandex.mapkit.geometry.Point) {
            com.yandex.mapkit.geometry.Point point = (com.yandex.mapkit.geometry.Point) position;
            return new double[]{point.getLatitude(), point.getLongitude()};
        }
        if (position instanceof MapGeoPosition) {
            return new double[]{((MapGeoPosition) position).getLatitude(), ((MapGeoPosition) position).getLongitude()};
        }
        return null;
    }

    // ---- flow state ----

    public void notifyOrderChanged() {
        // Emits on the calling thread, so subscribers that do not switch threads run there.
        orderChanges.onNext(Boolean.TRUE);
    }

    public boolean isMultiOrder() {
        return multiOrder;
    }

    public boolean isMultiOrderFlag() {
        return multiOrder;
    }

    public void setMultiOrder(boolean multiOrder) {
        this.multiOrder = multiOrder;
    }

    /** Null, like false, leaves the special flow. */
    public void setSpecialFlow(Boolean specialFlow) {
        this.specialFlow = Boolean.TRUE.equals(specialFlow);
    }

    public boolean isMarginAnimationPending() {
        return marginAnimationPending;
    }

    public void setMarginAnimationPending(boolean pending) {
        this.marginAnimationPending = pending;
    }

    public void setCrewUnavailable(boolean unavailable) {
        this.crewUnavailable = unavailable;
    }

    public void setOrderCreating(boolean creating) {
        this.orderCreating = creating;
    }

    public void setUpdatingOrder(boolean updating) {
        this.updatingOrder = updating;
    }

    public void setOpenedFromOrdersList(boolean opened) {
        this.openedFromOrdersList = opened;
    }

    /** An order is in progress while one is created and not finished. */
    public boolean isOrderInProgress() {
        CreatedOrder order = getCurrentOrder();
        return order != null && !isFinished(order);
    }

    /** Orders are made without a signed-in client when no phone is known. */
    public boolean isAnonymousOrder() {
        AuthManager auth = AuthManager.getInstance();
        // A missing AuthManager counts as signed out, so the order is treated as anonymous.
        return auth == null || !auth.isAuthorized();
    }

    // ---- helpers ----

    private static String authToken() {
        // The signed-in phone goes wherever an ApiClient call takes its token.
        return AuthManager.getInstance().getPhone();
    }

    private static String vtmKey() {
        return LocationProvider.getInstance().getVtmKey();
    }

    /** The "data" of a successful answer; an IOException with the server's code otherwise. */
    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        // A null response, a failed HTTP status or an empty body all give IOException("-1000").
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        // For example, a body {code: 3} gives IOException("3"), and a body with no code gives
        // "-1000" as well.
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        // With code 0 but no data object, callers get an empty JsonObject, so their has(...)
        // checks read false rather than hitting null.
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    // ---- the order followed and chosen on the lists ----

    /** Makes the stored order the active one; the flags tell whether it may be combined with others. */
    public void selectOrder(long orderId, boolean canBeCombined, boolean partOfCombined) {
        // Makes the order active without reloading it and notifies listeners.
        setActiveOrder(String.valueOf(orderId), false, true);
        // The combined flag is set only when both booleans are true, and is cleared otherwise.
        setFlag("combined", canBeCombined && partOfCombined);
    }

    public boolean isSelectedOrderActive() {
        return activeOrder != null && !isFinished(activeOrder);
    }

    public boolean isSelectedOrderFinished() {
        return activeOrder != null && isFinished(activeOrder);
    }

    public boolean hasOrderInProgress() {
        return isOrderInProgress();
    }

    /** A live order held on the main screen; one being made beside it (editable) is not active yet. */
    public boolean isOrderActive() {
        return isOrderInProgress() && !isOrderEditable();
    }

    /** The push screen's mark of an order to go back to (setUnfinishedOrder), acted on once. */
    public boolean hasUnfinishedOrder() {
        return local("unfinished_order");
    }

    public boolean isOrderStarted() {
        return isOrderInProgress();
    }

    public boolean hasCreatedOrder() {
        return getCurrentOrder() != null;
    }

    public boolean hasCreatedOrders() {
        return getOrdersCount() > 0;
    }

    public boolean hasCurrentOrder() {
        return getCurrentOrder() != null;
    }

    public boolean hasOrderData() {
        return getCurrentOrder() != null;
    }

    public boolean hasDepartureAddress() {
        return getDepartureAddress() != null;
    }

    public boolean hasUncreatedOrder() {
        // The draft counts as present once it has a departure; stops alone do not count.
        return uncreatedOrder.getDepartureAddress() != null;
    }

    public boolean hasCrewSelected() {
        return selectedCrew != null;
    }

    public boolean hasSuggestedCrew() {
        CreatedOrder order = getCurrentOrder();
        return order != null && order.getSuggestedCrew() != null;
    }

    public boolean isAuctionOrder() {
        CreatedOrder order = getCurrentOrder();
        return order != null && order.isInAuctionMode();
    }

    public boolean isPreliminaryCostReady() {
        return preliminaryInfo != null;
    }

    public boolean isPreCostReadyFlag() {
        return preliminaryInfo != null;
    }

    public boolean isOrderCreating() {
        return orderCreating;
    }

    public boolean isLoading() {
        return refreshing;
    }

    public boolean hasSavedOrder() {
        return orderCache != null && !orderCache.isEmpty();
    }

    /** An order to show again: one kept in the order cache, or the created order followed. */
    public boolean isRestoringOrder() {
        return restoredOrder != null || activeOrder != null;
    }

    public boolean isCrewAssigned() {
        return getAssignedCrewInfo() != null;
    }

    /** The order being made: the same as getUncreatedOrder(). */
    public UncreatedOrder getOrderDraft() {
        return uncreatedOrder;
    }

    /** Keeps a copy of the order being made while another order is shown, to be restored after. */
    public void prepareUncreatedOrder() {
        // The draft object itself is put aside and a fresh one takes its place. A second call
        // before restoreUncreatedOrder overwrites the saved draft.
        savedUncreatedOrder = uncreatedOrder;
        uncreatedOrder = new UncreatedOrder();
    }

    public void restoreUncreatedOrder() {
        // Does nothing when nothing was saved, so an extra restore keeps the current draft.
        if (savedUncreatedOrder != null) {
            uncreatedOrder = savedUncreatedOrder;
            savedUncreatedOrder = null;
        }
    }

    /** Drops a pre-order time from the order being made: it leaves now. */
    public void resetPriorOrder() {
        if (uncreatedOrder.isPrior()) {
            uncreatedOrder.setDepartureTimeNow();
        }
    }

    public void setEditMode(boolean editMode) {
        // setEditMode and setOrderEditable write the same flag.
        setFlag("order_editable", editMode);
    }

    public void setOrderEditable(boolean editable) {
        setFlag("order_editable", editable);
    }

    /** An order may be changed while the screens hold it in edit mode. */
    public boolean isOrderEditable() {
        return local("order_editable");
    }

    public void setCrewSelected(boolean selected) {
        // Only false has an effect, dropping the chosen crew; true leaves the choice as it is.
        if (!selected) {
            selectedCrew = null;
        }
    }

    public void setCreating(boolean creating) {
        this.orderCreating = creating;
    }

    public void setUnfinishedOrder(boolean unfinished) {
        setFlag("unfinished_order", unfinished);
    }

    /** Orders whose card payment is still waited for, by id. */
    public void setPaymentPending(boolean pending) {
        CreatedOrder order = getCurrentOrder();
        // Applies only to the current order; with none, nothing changes. Ids are kept as strings
        // to match isPaymentPending's argument.
        if (order != null) {
            if (pending) {
                pendingPayments.add(String.valueOf(order.getOrderId()));
            } else {
                pendingPayments.remove(String.valueOf(order.getOrderId()));
            }
        }
    }

    public boolean isPaymentPending(String orderId) {
        return pendingPayments.contains(orderId);
    }

    /** The chat of the order was opened: its messages count as read. */
    public void openChat(String orderId) {
        markAsRead(orderId);
    }

    public void markAsRead(String orderId) {
        CreatedOrder order = getCurrentOrder();
        // Only the current order's id counts; for any other id nothing changes.
        if (order != null && String.valueOf(order.getOrderId()).equals(orderId)) {
            latestMessageRead = true;
        }
    }

    /** The client may cancel while the order is in a state the server lists as cancelable. */
    public boolean canCancelInState(String state) {
        // Reads the cancelable_states array of the server settings. Without settings, without that
        // array, or with a null state, nothing is cancelable.
        JsonElement states = settings.get("cancelable_states");
        if (state == null || states == null || !states.isJsonArray()) {
            return false;
        }
        for (JsonElement item : states.getAsJsonArray()) {
            // For example, with cancelable_states ["new", "crew_assigned"], the state "new"
            // returns true and "finished" returns false.
            if (state.equals(item.getAsString())) {
                return true;
            }
        }
        return false;
    }

    public boolean isCancelAllowed() {
        CreatedOrder order = getCurrentOrder();
        return order != null && canCancelInState(order.getState());
    }

    public boolean isOrderFinishable() {
        CreatedOrder order = getCurrentOrder();
        return order != null && "finished".equals(order.getState());
    }

    public boolean isChatAvailable() {
        // Needs both the operator's chat_available switch and a crew on the active order; an
        // assigned crew on a fallback order from the list does not count.
        return flag("chat_available") && getAssignedCrewInfo() != null;
    }

    public boolean isShareTripAllowed() {
        return flag("share_trip_allowed") && isOrderInProgress();
    }

    public boolean isDestinationRequired() {
        return flag("destination_required");
    }

    public boolean isMultiOrderAllowed() {
        // With no max_active_orders setting the limit is 1, so several orders at once are off.
        return getMaxActiveOrders() > 1;
    }

    public int getMaxActiveOrders() {
        return intSetting("max_active_orders", 1);
    }

    public int getMaxActiveOrdersCount() {
        return getMaxActiveOrders();
    }

    public int getOrdersLimit() {
        return getMaxActiveOrders();
    }

    /** Minutes after the finish before the client is asked for feedback. */
    public int getFeedbackDelay() {
        return intSetting("feedback_delay", 0);
    }

    /** The requirements of the order followed; with onlyForOrders those sent in orders. */
    public List<Requirement> getRequirements(boolean onlyForOrders) {
        // The crew type is that of the current order's crew group, or null with no current order;
        // the manager's filter then keeps the order-only requirements when asked.
        return requirements.RequirementsManager.getInstance().filterRequirements(
                requirements.RequirementsManager.getInstance().getRequirementsFor(crewTypeOfCurrentOrder()), onlyForOrders);
    }

    public List<Requirement> getRequirementsList(boolean onlyForOrders) {
        return getRequirements(onlyForOrders);
    }

    private CrewType crewTypeOfCurrentOrder() {
        CreatedOrder order = getCurrentOrder();
        if (order == null) {
            return null;
        }
        // The crew type is looked up by the order's own crew group id, not the one chosen for the
        // draft.
        return app.settings.CrewTypeRepository.getInstance().getCrewTypeById(order.getCrewGroupId());
    }

    // ---- making and creating the order (members joined from the callers of OrderManager2) ----

    private List<AddressBeforeCreating> pendingAddresses = new ArrayList<>();
    private AddressBeforeCreating cachedDepartureAddress;
    private AddressBeforeCreating pendingArrival;
    private Object orderCreateResponse;
    private Object attributes;
    /**
     * -1 until a rating is set; clearRatingState and clearRatingInfo put it back to -1.
     */
    private int currentRating = -1;
    private List<FinishOrderAnswer> goodAnswers = new ArrayList<>();
    private List<FinishOrderAnswer> badAnswers = new ArrayList<>();
    /**
     * The ticked answers are kept apart from the offered lists, so rebuilding the offered lists
     * with the init methods keeps what was ticked.
     */
    private final List<FinishOrderAnswer> selectedGoodAnswers = new ArrayList<>();
    private final List<FinishOrderAnswer> selectedBadAnswers = new ArrayList<>();
    private final List<Requirement> goodFeedbackRequirements = new ArrayList<>();
    private final List<Requirement> badFeedbackRequirements = new ArrayList<>();

    public void setPendingAddresses(List<AddressBeforeCreating> addresses) {
        // Stores a copy; null becomes an empty list.
        pendingAddresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public List<AddressBeforeCreating> getPendingAddresses() {
        return new ArrayList<>(pendingAddresses);
    }

    /** The departure chosen (the map centre's address, a city's ...): kept aside and made the order's departure. */
    public void setCachedDepartureAddress(AddressBeforeCreating address) {
        this.cachedDepartureAddress = address;
        if (address != null) {
            setDepartureAddress(address);
        }
    }

    public void setCachedDeparture(AddressBeforeCreating address) {
        // Unlike setCachedDepartureAddress, this leaves the draft's departure untouched.
        this.cachedDepartureAddress = address;
    }

    public AddressBeforeCreating getCachedDeparture() {
        return cachedDepartureAddress;
    }

    public AddressBeforeCreating getPendingArrival() {
        return pendingArrival;
    }

    public void setPendingArrival(AddressBeforeCreating address) {
        this.pendingArrival = address;
    }

    public AddressBeforeCreating getSourceAddress() {
        return getDepartureAddress();
    }

    public boolean hasSourceAddress() {
        return getDepartureAddress() != null;
    }

    public boolean hasDestinations() {
        return uncreatedOrder.getDestinationAddress() != null;
    }

    /** Both ends of the order are known with coordinates. */
    public boolean hasFullAddresses() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destination = uncreatedOrder.getDestinationAddress();
        return departure != null && departure.withCoordinates() && destination != null && destination.withCoordinates();
    }

    public boolean canCreateOrder() {
        return hasRequiredAddresses() && !orderCreating;
    }

    /** With checkCrew, a crew must also be chosen when crew selection is on. */
    public boolean canCreateOrder(boolean checkCrew) {
        // For example, with checkCrew true, crew_selection_enabled on and no crew chosen, the
        // result is false. With the switch off, no crew is needed.
        return canCreateOrder() && (!checkCrew || !flag("crew_selection_enabled") || selectedCrew != null);
    }

    public boolean isOrderCreated() {
        return getCurrentOrder() != null;
    }

    public boolean isOrderCreationPending() {
        return orderCreating;
    }

    public boolean isOrderInitialized() {
        return uncreatedOrder.getDepartureAddress() != null;
    }

    public boolean isOrderInProgress(boolean includeCreation) {
        return isOrderInProgress() || (includeCreation && orderCreating);
    }

    public boolean hasActiveOrders() {
        return getActiveOrdersCount() > 0;
    }

    public boolean hasPreOrder() {
        return uncreatedOrder.isPrior();
    }

    public String getPhoneToDial() {
        return uncreatedOrder.getPhoneToDial();
    }

    public void setOrderComment(String comment) {
        setComment(comment);
    }

    /** The departure point as a location (the map's centre when ordering). */
    public android.location.Location getDepartureLocation() {
        return toLocation(getDepartureAddress());
    }

    /** Where the followed order leaves from. */
    public android.location.Location getOrderLocation() {
        CreatedOrder order = getCurrentOrder();
        return order == null ? null : toLocation(order.getDepartureAddress());
    }

    private static android.location.Location toLocation(Object address) {
        double lat;
        double lon;
        // A before-creating address counts only with coordinates. An after-creating one is taken
        // as it is. Any other object, or null, gives null.
        if (address instanceof AddressBeforeCreating && ((AddressBeforeCreating) address).withCoordinates()) {
            lat = ((AddressBeforeCreating) address).getLatitude();
            lon = ((AddressBeforeCreating) address).getLongitude();
        } else if (address instanceof com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating) {
            com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating after =
                    (com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating) address;
            lat = after.getLatitude();
            lon = after.getLongitude();
        } else {
            return null;
        }
        // The provider name "order" only labels the Location object.
        android.location.Location location = new android.location.Location("order");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** The stops after the departure, as map positions. */
    public MapGeoPosition[] getDestinationPoints() {
        List<MapGeoPosition> points = new ArrayList<>();
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        if (addresses != null) {
            // Starts at index 1, skipping the departure.
            for (int i = 1; i < addresses.size(); i++) {
                AddressBeforeCreating address = addresses.get(i);
                // Stops without coordinates are left out, so the array can be shorter than the
                // number of stops.
                if (address != null && address.withCoordinates()) {
                    points.add(new MapGeoPosition(address));
                }
            }
        }
        return points.toArray(new MapGeoPosition[0]);
    }

    /** The route the server computed for the followed order, when it sent one. */
    public MapGeoPosition[] getServerRoutePoints() {
        CreatedOrder order = getCurrentOrder();
        return order == null ? null : order.getTrack();
    }

    public boolean canDrawRoute() {
        return hasDestinations() && getDepartureAddress() != null;
    }

    public void setAttributes(Object attributes) {
        this.attributes = attributes;
    }

    /** The answer to the last creation; the incorrect-attribute dialog reads it. */
    public void setOrderCreateResponse(Object response) {
        this.orderCreateResponse = response;
    }

    public void clearOrderSelection() {
        activeOrder = null;
        selectedCrew = null;
    }

    /**
     * Sends the order being made to the server; the created order becomes the active one. The answer gives it, for the
     * screen that opens on it (a second call while one is on its way answers nothing).
     */
    public Single<CreatedOrder> createOrder() {
        // A second caller gets Single.never, which neither succeeds nor fails; the first call's
        // Single carries the outcome.
        if (orderCreating) {
            return Single.never();
        }
        orderCreating = true;
        // A fresh random UUID goes with this create call. The new order's id is read from the
        // answer as a string, and loadOrder then fetches and stores the full order.
        Single<CreatedOrder> created = Single.fromCallable(() -> {
            JsonObject data = dataOf(ApiClient.getInstance().createOrder(authToken(),
                    java.util.UUID.randomUUID().toString(), orderBody()));
            return data.get("order_id").getAsString();
        }).flatMap(this::loadOrder)
                .doFinally(() -> orderCreating = false)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(order -> {
                    // On success the order is made active whatever was active before, and the
                    // draft is reset. On error the draft object becomes the order to retry, which
                    // isRetryAllowed reads.
                    activeOrder = order;
                    resetDraftOrder();
                }).doOnError(error -> orderForRetry = uncreatedOrder)
                .cache();
        // cache() together with this empty subscription sends the request at once and replays its
        // outcome to every later subscriber, so the order goes out once however many subscribe.
        // Only this internal subscription swallows the error.
        created.subscribe(order -> { }, error -> { });
        return created;
    }

    /**
     * Sends the order being made and answers the server's answer as it came (its code, the new order's id); a made order
     * becomes the active one.
     */
    public Single<OrderForCreatingResponse> sendOrderForCreating() {
        // A response reporting success loads the new order and makes it active before the response
        // is emitted; any other response is emitted as it came.
        return Single.fromCallable(() -> {
            Response<JsonObject> answer = ApiClient.getInstance().createOrder(authToken(), java.util.UUID.randomUUID().toString(), orderBody());
            // Unlike createOrder, a nonzero code does not fail here: only an HTTP failure becomes
            // IOException("-1000"), so the caller sees the server's refusal in the parsed
            // response.
            if (answer == null || !answer.isSuccessful() || answer.body() == null) {
                throw new IOException(String.valueOf(-1000));
            }
            return gson.fromJson(answer.body(), OrderForCreatingResponse.class);
        }).flatMap(response -> !response.isOrderSuccessfullyCreated() ? Single.just(response)
                : loadOrder(String.valueOf(response.getOrderId())).doOnSuccess(order -> activeOrder = order).map(order -> response));
    }

    /**
     * The order being made as the server takes it: its addresses and time, the comment, the chosen crew
     * type and crew, the payment chosen (its type, and the card when a card pays) and the client's own price for an auction.
     */
    private JsonObject orderBody() {
        JsonObject body = gson.toJsonTree(uncreatedOrder).getAsJsonObject();
        // The comment, the crew group (only above 0) and the chosen crew are added only when set.
        if (comment != null) {
            body.addProperty("comment", comment);
        }
        if (crewGroupId() > 0) {
            body.addProperty("crew_group_id", crewGroupId());
        }
        if (selectedCrew != null) {
            body.add("crew", gson.toJsonTree(selectedCrew));
        }
        // The current requirements always go, whether or not they were changed.
        body.add("requirements", gson.toJsonTree(requirements.RequirementsManager.getInstance().getRequirements(true)));
        com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions payment =
                app.payments.PaymentManager.getInstance().getPaymentOptions();
        // The payment type and card come from PaymentManager at send time. card_id goes only when
        // the options say a card is used.
        if (payment != null) {
            body.addProperty("pay_system", payment.getCurrentPaymentType());
            if (payment.useCard()) {
                body.addProperty("card_id", payment.getUseCard());
            }
        }
        double auctionCost = app.payments.PaymentManager.getInstance().getAuctionCost();
        // auction_cost goes only when above 0, so a zero or negative amount sends no client price.
        if (auctionCost > 0) {
            body.addProperty("auction_cost", auctionCost);
        }
        return body;
    }

    /** The crew type the client chose (its id; 0 for none). */
    private static int crewGroupId() {
        return app.settings.CrewTypeRepository.getInstance().getSelectedCrewGroupId();
    }

    // ---- finishing: the rating and the answers the client chose ----

    public int getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(int rating) {
        this.currentRating = rating;
    }

    /** The fixed answers (by their text's resource) offered after a trip. */
    private static List<FinishOrderAnswer> answers(int... titles) {
        // One answer per string resource id, in the order the ids are given.
        List<FinishOrderAnswer> list = new ArrayList<>();
        for (int title : titles) {
            list.add(new FinishOrderAnswer(title));
        }
        return list;
    }

    /** The answers offered for a good rating. */
    public List<FinishOrderAnswer> initGoodChoiceItems() {
        goodAnswers = answers(R.string.finish_order_choice_0_good_msg, R.string.finish_order_choice_1_good_msg,
                R.string.finish_order_choice_2_good_msg, R.string.finish_order_choice_3_good_msg);
        return goodAnswers;
    }

    public List<FinishOrderAnswer> initBadChoiceItems() {
        badAnswers = answers(R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_1_bad_msg);
        return badAnswers;
    }

    public List<FinishOrderAnswer> initAllChoiceItems() {
        // The bad answers come first, then the good ones. Both stored offered lists are rebuilt as
        // a side effect.
        List<FinishOrderAnswer> all = new ArrayList<>(initBadChoiceItems());
        all.addAll(initGoodChoiceItems());
        return all;
    }

    /** The answers the client ticked, among the good or the bad ones. */
    public List<FinishOrderAnswer> getSelectedAnswers(boolean good) {
        return new ArrayList<>(good ? selectedGoodAnswers : selectedBadAnswers);
    }

    public List<FinishOrderAnswer> getFinishAnswers(boolean good) {
        return getSelectedAnswers(good);
    }

    public boolean isAnswerSelected(FinishOrderAnswer answer, boolean good) {
        return (good ? selectedGoodAnswers : selectedBadAnswers).contains(answer);
    }

    public void addSelectedAnswer(FinishOrderAnswer answer, boolean good) {
        List<FinishOrderAnswer> selected = good ? selectedGoodAnswers : selectedBadAnswers;
        // An answer already ticked is not added twice.
        if (!selected.contains(answer)) {
            selected.add(answer);
        }
    }

    public void removeSelectedAnswer(FinishOrderAnswer answer, boolean good) {
        (good ? selectedGoodAnswers : selectedBadAnswers).remove(answer);
    }

    public void resetAnswers(boolean good) {
        (good ? selectedGoodAnswers : selectedBadAnswers).clear();
    }

    /** Forgets the ticked answers and the rated requirements of the good or the bad side. */
    public void clearFeedbackChoices(boolean good) {
        resetAnswers(good);
        (good ? goodFeedbackRequirements : badFeedbackRequirements).clear();
    }

    /** The requirements the client rates in the feedback (good or bad side). */
    public List<Requirement> getFeedbackRequirements(boolean good) {
        return new ArrayList<>(good ? goodFeedbackRequirements : badFeedbackRequirements);
    }

    public void setFeedbackRequirements(List<Requirement> requirements, boolean good) {
        List<Requirement> target = good ? goodFeedbackRequirements : badFeedbackRequirements;
        // The side's list is emptied first, so the given list replaces it; null leaves it empty.
        target.clear();
        if (requirements != null) {
            target.addAll(requirements);
        }
    }

    public void updateFeedbackRequirement(Requirement requirement, boolean good) {
        List<Requirement> target = good ? goodFeedbackRequirements : badFeedbackRequirements;
        for (int i = 0; i < target.size(); i++) {
            // Matched by requirement id: an entry with the same id is replaced in place, and a new
            // id is appended.
            if (target.get(i).getRequirementId() == requirement.getRequirementId()) {
                target.set(i, requirement);
                return;
            }
        }
        target.add(requirement);
    }

    // ---- the order screens' settings ----

    /**
     * Loads the operator's settings for the order screens: switches named as the flags below
     * ("chat_available", "destination_enabled" ...), "max_active_orders", "feedback_delay",
     * "cancelable_states".
     */
    public Completable loadSettings() {
        return Completable.fromAction(() -> {
            // The settings are replaced only after a successful answer; on failure the old ones
            // stay.
            JsonObject data = dataOf(ApiClient.getInstance().getOrderSettings(authToken(), vtmKey()));
            settings = data;
        });
    }

    /** An operator's switch, as the server's order settings give it. */
    private boolean flag(String name) {
        JsonElement value = settings.get(name);
        // A missing or JSON-null value reads false. A primitive that is not a boolean goes through
        // its string form, so "true" counts and 1 does not.
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** A value the screens set (setFlag), false until they do. */
    private boolean local(String name) {
        // A name that was never set reads false.
        return Boolean.TRUE.equals(flags.get(name));
    }

    /** The route is known: a departure and each destination after it, all with their points. */
    private boolean isRouteComplete() {
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        // Each address must have coordinates, and at least two are needed. For example, [A, B]
        // both with points gives true, [A] gives false, and [A, B without a point] gives false.
        for (AddressBeforeCreating address : addresses) {
            if (address == null || !address.withCoordinates()) {
                return false;
            }
        }
        return addresses.size() > 1;
    }

    /**
     * The check of the addresses before ordering. The strict one fails for an address given by its text
     * only (no point to send a crew to); the other for a point outside the chosen city's circle, which the
     * client may still confirm. The failing addresses are kept for the warning, the first one's index too.
     */
    private boolean checkAddresses(boolean strict) {
        gps.GpsSettings area = gps.GpsSettings.getInstance();
        List<String> failing = new ArrayList<>();
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        // Walks backwards: each failing title is inserted at the front, so the joined text follows
        // route order, and invalidAddressIndex ends at the lowest failing index.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            AddressBeforeCreating address = addresses.get(i);
            // Null and empty addresses are skipped and never fail.
            if (address == null || address.isEmptyAddress()) {
                continue;
            }
            // In the non-strict check, an address without coordinates passes, and only points are
            // tested against the city circle; the radius is turned from km into metres.
            boolean passed = strict ? address.withCoordinates() : !address.withCoordinates()
                    || app.radius.TaxiCompanyRepository.getInstance().isInRadius(address, null, area.getCenter(),
                    area.getRadiusKm() * 1000);
            if (!passed) {
                // For example, with [A passes, B fails, C fails] the text is "B, C" and the index
                // is 1. When everything passes the index keeps its earlier value.
                failing.add(0, address.getTitle());
                invalidAddressIndex = i;
            }
        }
        // Null when no address failed; each kind of check keeps its text in its own field.
        String text = failing.isEmpty() ? null : android.text.TextUtils.join(", ", failing);
        if (strict) {
            strictCheckAddresses = text;
        } else {
            nonStrictCheckAddresses = text;
        }
        return failing.isEmpty();
    }

    /** The order followed is in one of the states. */
    private boolean isCurrentOrderIn(String... states) {
        CreatedOrder order = getCurrentOrder();
        return order != null && java.util.Arrays.asList(states).contains(order.getState());
    }

    /** What cancelling the order followed costs the client, as the server last said. */
    private double cancelCost() {
        // Reads cancel_cost from the raw answer that fetchOrder or loadOrders stored for the
        // current order.
        CreatedOrder order = getCurrentOrder();
        JsonObject answer = order == null ? null : answers.get(order.getOrderId());
        JsonElement cost = answer == null ? null : answer.get("cancel_cost");
        // A missing or JSON-null cost reads 0, so no penalty is seen.
        return cost == null || cost.isJsonNull() ? 0 : cost.getAsDouble();
    }

    /** The app's process is the one the user sees. */
    private static boolean isAppInForeground() {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the info for this process.
        android.app.ActivityManager.getMyMemoryState(process);
        // Lower importance values mean more important, so foreground and visible both count.
        return process.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    private int intSetting(String name, int fallback) {
        JsonElement value = settings.get(name);
        // A missing or JSON-null value gives the fallback; a string that is not a number makes
        // getAsInt throw.
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    public boolean areShortcutsEnabled() {
        return flag("are_shortcuts_enabled");
    }

    public boolean canAddStops() {
        return flag("can_add_stops");
    }

    public boolean canCalculatePreliminaryCost() {
        return flag("can_calculate_preliminary_cost");
    }

    public boolean canLoadLastAddress() {
        return flag("can_load_last_address");
    }

    public boolean canReturnToSearch() {
        return flag("can_return_to_search");
    }

    public boolean canUpdateOrder() {
        return flag("can_update_order");
    }

    /** A penalty in force that blocks the client: nothing the app is sent (profile, orders) tells of one. */
    public boolean hasActivePenalty() {
        return false;
    }

    public boolean hasActiveTrip() {
        return isCurrentOrderIn(CreatedOrder.STATE_CLIENT_INSIDE);
    }

    public boolean hasAdditionalOptions() {
        return flag("has_additional_options");
    }

    public boolean hasCancelableOrder() {
        return isCancelAllowed();
    }

    /** The client owes a penalty for cancelling (the current order cancelled at a cost), not a cost a cancel would bring. */
    public boolean hasCancellationPenalty() {
        return hasPenalty();
    }

    public boolean hasChat() {
        return isChatAvailable();
    }

    public boolean hasHistoryAddress() {
        return getHistoryAddress() != null;
    }

    public boolean hasPenalty() {
        // Needs the current order to be in its cancelled state and a stored cancel_cost above 0.
        return getCurrentOrder() != null && getCurrentOrder().isStateCancelled() && cancelCost() > 0;
    }

    public boolean hasPendingAddress() {
        return !pendingAddresses.isEmpty();
    }

    public boolean hasPendingCardPayment() {
        return getCurrentOrder() != null && pendingPayments.contains(String.valueOf(getCurrentOrder().getOrderId()));
    }

    public boolean hasPendingOrder() {
        // True with either an untyped pending order or an id waiting to be loaded.
        return pendingOrder != null || pendingOrderId != null;
    }

    public boolean hasPreScreen() {
        return isPreScreenEnabled();
    }

    public boolean hasRealDrivers() {
        return isCrewAssigned();
    }

    public boolean hasSelectedAddress() {
        return getDepartureAddress() != null && !getDepartureAddress().isEmptyAddress();
    }

    public boolean hasSelectedCrewType() {
        return app.settings.CrewTypeRepository.getInstance().isCrewTypeSelected();
    }

    public boolean hasSuggestedAddresses() {
        return local("has_suggested_addresses");
    }

    public boolean isActiveOrderEnded() {
        return activeOrder != null && activeOrder.isOrderEnds();
    }

    public boolean isAddingStopsAllowed() {
        return flag("adding_stops_allowed");
    }

    public boolean isAdditionalGroupAllowed() {
        return flag("additional_group_allowed");
    }

    public boolean isAdditionalGroupVisible() {
        return flag("additional_group_visible");
    }

    public boolean isAddressLocked() {
        return local("address_locked");
    }

    public boolean isAddressSet() {
        return hasRequiredAddresses();
    }

    public boolean isAdvancedMode() {
        return flag("advanced_mode");
    }

    public boolean isArrivalAddressEnabled() {
        return flag("arrival_address_enabled");
    }

    public boolean isArrivalAllowed() {
        return flag("arrival_allowed");
    }

    public boolean isArrivalTimeEnabled() {
        return flag("arrival_time_enabled");
    }

    public boolean isAuctionEnabled() {
        return flag("auction_enabled");
    }

    public boolean isAuctionStarted() {
        return isAuctionOrder();
    }

    public boolean isAutoSearchAllowed() {
        return flag("auto_search_allowed");
    }

    public boolean isAutoSearchDisabled() {
        // Set by cancelAutoSearch and cleared by resetCrewSearch.
        return autoSearchCancelled;
    }

    public boolean isAutoSearchEnabled() {
        return flag("auto_search_enabled");
    }

    public boolean isAutoSearchPending() {
        return local("auto_search_pending");
    }

    public boolean isAutoSearching() {
        // Needs all three: the current order in STATE_NEW, the operator's auto_search_enabled
        // switch, and no cancel by the client.
        return isCurrentOrderIn(CreatedOrder.STATE_NEW) && isAutoSearchEnabled() && !autoSearchCancelled;
    }

    public boolean isBackToPreScreen() {
        return local("back_to_pre_screen");
    }

    public boolean isBackToPreScreenAvailable() {
        return flag("back_to_pre_screen_available");
    }

    public boolean isBonusOnly() {
        return app.payments.PaymentManager.getInstance().getPaymentOptions().useBonusForTripWholeAmount();
    }

    public boolean isBonusTrip() {
        return app.payments.PaymentManager.getInstance().getPaymentOptions().useBonus();
    }

    public boolean isBonusesEnabled() {
        return flag("bonuses_enabled");
    }

    public boolean isBottomAllowed() {
        return flag("bottom_allowed");
    }

    public boolean isBottomMarginNeeded() {
        return flag("bottom_margin_needed");
    }

    public boolean isBottomSeparatorVisible() {
        return flag("bottom_separator_visible");
    }

    public boolean isBusMapIconEnabled() {
        return flag("bus_map_icon_enabled");
    }

    public boolean isCallToCrewEnabled() {
        return flag("call_to_crew_enabled");
    }

    public boolean isCancelRequested() {
        // cancelOrder adds the id before its request and removes it if the request fails; after a
        // successful cancel the id stays in.
        return getCurrentOrder() != null && cancelRequested.contains(getCurrentOrder().getOrderId());
    }

    public boolean isCancelable() {
        return isCancelAllowed();
    }

    public boolean isCashlessPayment() {
        return app.payments.PaymentManager.getInstance().getPaymentOptions().useCashless();
    }

    public boolean isChatEnabled() {
        return flag("chat_enabled");
    }

    public boolean isClassicMode() {
        return flag("classic_mode");
    }

    public boolean isCombined() {
        return local("combined");
    }

    public boolean isCombinedFlow() {
        return multiOrder;
    }

    public boolean isCombinedOrderMode() {
        return multiOrder;
    }

    public boolean isCommentRequiredForLowRating() {
        return flag("comment_required_for_low_rating");
    }

    public boolean isCommentVisible() {
        return flag("comment_visible");
    }

    public boolean isCorporateOrder() {
        return getCurrentOrder() != null && getCurrentOrder().getPaySystem() == com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem.PaySystem.CASHLESS;
    }

    public boolean isCostCheckRequired() {
        return flag("cost_check_required");
    }

    public boolean isCostEnabled() {
        return flag("cost_enabled");
    }

    public boolean isCostRangeFormat() {
        return flag("cost_range_format");
    }

    public boolean isCrewInfoAvailable() {
        return flag("crew_info_available");
    }

    public boolean isCrewOnRoute() {
        return isCurrentOrderIn(CreatedOrder.STATE_CREW_ASSIGNED, CreatedOrder.STATE_MOVING_TO_SOURCE);
    }

    public boolean isCrewSearchActive() {
        return isCurrentOrderIn(CreatedOrder.STATE_NEW);
    }

    public boolean isCrewSelectable() {
        return isCrewSelectionEnabled();
    }

    public boolean isCrewSelectionActive() {
        return local("crew_selection_started");
    }

    public boolean isCrewSelectionEnabled() {
        return flag("crew_selection_enabled");
    }

    public boolean isCrewTrackEnabled() {
        return flag("crew_track_enabled");
    }

    public boolean isCrewTypeSelectionEnabled() {
        return flag("crew_type_selection_enabled");
    }

    public boolean isCrewVisible() {
        return flag("crew_visible");
    }

    public boolean isCrewsCheckRequired() {
        return flag("crews_check_required");
    }

    public boolean isCruising() {
        return flag("cruising");
    }

    public boolean isCurrencyFormatEnabled() {
        return flag("currency_format_enabled");
    }

    public boolean isDefaultEstimateFinal() {
        return isEstimateFinal();
    }

    public boolean isDepartureFixed() {
        return flag("departure_fixed");
    }

    public boolean isDepartureNotConfirmed() {
        // Reads true until setDepartureConfirmed(true) is called, and again after
        // resetOrderSettings clears the flags.
        return !local("departure_confirmed");
    }

    public boolean isDepartureSelectedManually() {
        // A known source other than "map" counts as manual; an unknown (null) source counts as not
        // manual.
        return getDepartureAddress() != null && getDepartureAddress().getObtainedFrom() != null
                && !"map".equals(getDepartureAddress().getObtainedFrom());
    }

    public boolean isDestinationAllowed() {
        return flag("destination_allowed");
    }

    public boolean isDestinationEnabled() {
        return flag("destination_enabled");
    }

    public boolean isEditable() {
        return isOrderEditable();
    }

    public boolean isEditingAddresses() {
        return local("editing_addresses");
    }

    public boolean isEditingEnabled() {
        return flag("editing_enabled");
    }

    public boolean isEntranceEmpty() {
        // A missing departure counts as an empty entrance.
        return getDepartureAddress() == null || android.text.TextUtils.isEmpty(getDepartureAddress().getEntranceNumber());
    }

    public boolean isEntranceHintEnabled() {
        return flag("entrance_hint_enabled");
    }

    public boolean isEntranceRequired() {
        return flag("entrance_required");
    }

    public boolean isEstimateFinal() {
        return flag("estimate_final");
    }

    public boolean isExactCostShown() {
        return flag("exact_cost_shown");
    }

    public boolean isExtraMarginNeeded() {
        return flag("extra_margin_needed");
    }

    public boolean isFastMode() {
        return flag("fast_mode");
    }

    public boolean isFastWorkMode() {
        return flag("fast_work_mode");
    }

    public boolean isFinalPriceShown() {
        return flag("final_price_shown");
    }

    public boolean isForceDepartureFocus() {
        return flag("force_departure_focus");
    }

    public boolean isFullModeAvailable() {
        return flag("full_mode_available");
    }

    public boolean isFullWorkMode() {
        return flag("full_work_mode");
    }

    public boolean isGooglePayAllowed() {
        return flag("google_pay_allowed");
    }

    public boolean isHistoryEnabled() {
        return flag("history_enabled");
    }

    public boolean isHoldSuccessShown() {
        return holdSuccessShown;
    }

    public boolean isInForeground() {
        return isAppInForeground();
    }

    public boolean isLargeBaseOffset() {
        return flag("large_base_offset");
    }

    public boolean isListMode() {
        return flag("list_mode");
    }

    public boolean isLocationEditing() {
        return local("location_editing");
    }

    public boolean isMapIconEnabled() {
        return flag("map_icon_enabled");
    }

    public boolean isMapSelectionEnabled() {
        return flag("map_selection_enabled");
    }

    public boolean isMapTouchEnabled() {
        return flag("map_touch_enabled");
    }

    public boolean isMarkerIconsChanged() {
        return local("marker_icons_changed");
    }

    public boolean isMinCostHidden() {
        return flag("min_cost_hidden");
    }

    public boolean isMultiStop() {
        return flag("multi_stop");
    }

    public boolean isMyLocationMarkerEnabled() {
        return flag("my_location_marker_enabled");
    }

    public boolean isNewOrder() {
        return isCurrentOrderIn(CreatedOrder.STATE_NEW);
    }

    public boolean isNonStrictAddressesCheckPassed() {
        // Runs the check anew on each call, and as a side effect updates nonStrictCheckAddresses
        // and invalidAddressIndex.
        return checkAddresses(false);
    }

    public boolean isOfferAvailable() {
        return flag("offer_available");
    }

    public boolean isOrderAccepted() {
        return isCrewAssigned();
    }

    public boolean isOrderAddressSet() {
        return hasRequiredAddresses();
    }

    public boolean isOrderAllowed() {
        return flag("order_allowed");
    }

    public boolean isOrderAvailable() {
        return flag("order_available");
    }

    public boolean isOrderCommentAllowed() {
        return flag("order_comment_allowed");
    }

    public boolean isOrderCreatable() {
        return canCreateOrder();
    }

    public boolean isOrderDisabled() {
        return isActiveOrderEnded();
    }

    public boolean isOrderEnabled() {
        return flag("order_enabled");
    }

    public boolean isOrderFlowAllowed() {
        return flag("order_flow_allowed");
    }

    public boolean isOrderFlowEnabled() {
        return flag("order_flow_enabled");
    }

    public boolean isOrderInQueue() {
        return local("order_in_queue");
    }

    public boolean isOrderPaymentPending() {
        return hasPendingCardPayment();
    }

    public boolean isOrderReady() {
        return isReadyForOrder();
    }

    public boolean isOrderSent() {
        // Reads the updatingOrder switch that setUpdatingOrder sets.
        return updatingOrder;
    }

    public boolean isOrderingEnabled() {
        return flag("ordering_enabled");
    }

    public boolean isOtherCrewsDimmed() {
        return flag("other_crews_dimmed");
    }

    public boolean isPartnerSiteOrder() {
        return flag("partner_site_order");
    }

    public boolean isPaymentFormatEnabled() {
        return flag("payment_format_enabled");
    }

    public boolean isPaymentOptionsEnabled() {
        return flag("payment_options_enabled");
    }

    public boolean isPaymentRequired() {
        return local("payment_required");
    }

    public boolean isPaymentRequiredFlag() {
        return isPaymentRequired();
    }

    public boolean isPaymentSelectionAvailable() {
        return flag("payment_selection_available");
    }

    public boolean isPinAlwaysVisible() {
        return flag("pin_always_visible");
    }

    public boolean isPinModeEnabled() {
        return flag("pin_mode_enabled");
    }

    public boolean isPinRefreshRequired() {
        return local("pin_refresh_required");
    }

    public boolean isPinSelectionEnabled() {
        return flag("pin_selection_enabled");
    }

    public boolean isPlainAmountMode() {
        return flag("plain_amount_mode");
    }

    public boolean isPositionLocked() {
        return local("position_locked");
    }

    public boolean isPreOrderAvailable() {
        return flag("pre_order_available");
    }

    public boolean isPreOrderTimeShown() {
        return flag("pre_order_time_shown");
    }

    public boolean isPreScreenCrewsEnabled() {
        return flag("pre_screen_crews_enabled");
    }

    public boolean isPreScreenEnabled() {
        return flag("pre_screen_enabled");
    }

    public boolean isPreliminaryAllowed() {
        return flag("preliminary_allowed");
    }

    public boolean isPreliminaryMode() {
        return flag("preliminary_mode");
    }

    public boolean isPrepaidOrder() {
        return getCurrentOrder() != null && getCurrentOrder().isCardPayUsed();
    }

    public boolean isPriceLocked() {
        return local("price_locked");
    }

    public boolean isPriceVisible() {
        return flag("price_visible");
    }

    public boolean isPrizeTripSelected() {
        return local("prize_trip_selected");
    }

    public boolean isRated() {
        return getCurrentOrder() != null && getCurrentOrder().getFeedback() != null;
    }

    public boolean isReadyForOrder() {
        // True either with an order already created or with a draft that can be created.
        return hasCreatedOrder() || canCreateOrder();
    }

    public boolean isReadyToOrder() {
        return canCreateOrder();
    }

    public boolean isReleaseFlow() {
        return flag("release_flow");
    }

    public boolean isRequirementsEnabled() {
        return flag("requirements_enabled");
    }

    public boolean isRequirementsFlow() {
        return flag("requirements_flow");
    }

    public boolean isRequirementsTabEnabled() {
        return flag("requirements_tab_enabled");
    }

    public boolean isRouteDefined() {
        return isRouteComplete();
    }

    public boolean isRouteFixed() {
        return flag("route_fixed");
    }

    public boolean isRouteToSourceEnabled() {
        return flag("route_to_source_enabled");
    }

    public boolean isSavedOrderActive() {
        return restoredOrder != null;
    }

    public boolean isSelectedCrewMode() {
        return isCrewSelected();
    }

    public boolean isShowAllAddresses() {
        return flag("show_all_addresses");
    }

    public boolean isSingleAddressMode() {
        return flag("single_address_mode");
    }

    public boolean isSpacerEnabled() {
        return flag("spacer_enabled");
    }

    public boolean isSpacerSkipped() {
        return local("spacer_skipped");
    }

    public boolean isStandardFlow() {
        return flag("standard_flow");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics_enabled");
    }

    public boolean isStatisticsMode() {
        return flag("statistics_mode");
    }

    public boolean isStepByStepMode() {
        return flag("step_by_step_mode");
    }

    public boolean isStopsEnabled() {
        return flag("stops_enabled");
    }

    public boolean isStopsRequired() {
        return flag("stops_required");
    }

    public boolean isStrictAddressMode() {
        return flag("strict_address_mode");
    }

    public boolean isStrictAddressesCheckPassed() {
        // Runs the strict check anew, updating strictCheckAddresses and invalidAddressIndex.
        return checkAddresses(true);
    }

    public boolean isStrictDestinationMode() {
        return flag("strict_destination_mode");
    }

    public boolean isSuggestedAddressesEnabled() {
        return flag("suggested_addresses_enabled");
    }

    public boolean isTariffRequired() {
        return flag("tariff_required");
    }

    public boolean isTariffSelectionEnabled() {
        return flag("tariff_selection_enabled");
    }

    public boolean isTaxiMode() {
        return flag("taxi_mode");
    }

    public boolean isTopAllowed() {
        return flag("top_allowed");
    }

    public boolean isTrackEditable() {
        return flag("track_editable");
    }

    public boolean isTrackHidden() {
        return flag("track_hidden");
    }

    public boolean isWholePrice() {
        return flag("whole_price");
    }

    public boolean needToCenterOnCity() {
        return needToCenterOnCity;
    }

    public boolean shouldAdjustCamera() {
        return flag("should_adjust_camera");
    }

    public boolean shouldCenterOnDeparture() {
        return local("should_center_on_departure");
    }

    public boolean shouldFormatBalance() {
        return flag("should_format_balance");
    }

    public boolean shouldRecreateScreen() {
        return local("should_recreate_screen");
    }

    public boolean shouldShowPin() {
        return flag("should_show_pin");
    }

    public void setAccelerationHintShown(boolean value) {
        setFlag("acceleration_hint_shown", value);
    }

    public void setAddressCheckPending(boolean value) {
        setFlag("address_check_pending", value);
    }

    public void setAttrCheckEnabled(boolean value) {
        setFlag("attr_check_enabled", value);
    }

    public void setAttrErrorPending(boolean value) {
        setFlag("attr_error_pending", value);
    }

    public void setAutoSearchPending(boolean value) {
        setFlag("auto_search_pending", value);
    }

    public void setAwaitingGpay(boolean value) {
        setFlag("awaiting_gpay", value);
    }

    public void setBusy(boolean value) {
        setFlag("busy", value);
    }

    public void setChatActive(boolean value) {
        setFlag("chat_active", value);
    }

    public void setChatOpened(boolean value) {
        setFlag("chat_opened", value);
    }

    public void setCombined(boolean value) {
        setFlag("combined", value);
    }

    public void setCostChangeConfirmed(boolean value) {
        setFlag("cost_change_confirmed", value);
    }

    public void setCrewInfoShown(boolean value) {
        setFlag("crew_info_shown", value);
    }

    public void setCrewSelectionStarted(boolean value) {
        setFlag("crew_selection_started", value);
    }

    public void setDeliveryFlow(boolean value) {
        // Writes the same field as setDeliveryMode.
        deliveryMode = value;
    }

    public void setDepartureConfirmed(boolean value) {
        setFlag("departure_confirmed", value);
    }

    public void setNeedShowCrewDialog(boolean value) {
        setFlag("need_show_crew_dialog", value);
    }

    public void setNeedToCalculateCost(boolean value) {
        setFlag("need_to_calculate_cost", value);
    }

    public void setNeedToResetOptions(boolean value) {
        setFlag("need_to_reset_options", value);
    }

    public void setOrderBundleFlag(boolean value) {
        setFlag("order_bundle_flag", value);
    }

    public void setShouldCenterOnDeparture(boolean value) {
        setFlag("should_center_on_departure", value);
    }

    public void setSpacerSkipped(boolean value) {
        setFlag("spacer_skipped", value);
    }

    public void setSubmitLocked(boolean value) {
        setFlag("submit_locked", value);
    }

    /** Asks for the order made active by its id to be loaded: one this device never held (a push's) is fetched now. */
    public void setSyncRequired(boolean value) {
        setFlag("sync_required", value);
        // Setting it true with a pending id starts a background load of that order; because its id
        // is pending, loadOrder makes it active. Errors are dropped.
        if (value && pendingOrderId != null) {
            loadOrder(pendingOrderId).subscribeOn(Schedulers.io()).ignoreElement().onErrorComplete().subscribe();
        }
    }

    public boolean hasNextStep() {
        return needsNextStep();
    }

    public boolean isCameraUpdateRequired() {
        return local("camera_update_required");
    }

    public boolean isCardPayment() {
        return app.payments.PaymentManager.getInstance().getPaymentOptions().useCard();
    }

    public boolean isCashPayment() {
        return app.payments.PaymentManager.getInstance().getPaymentOptions().useCash();
    }

    public boolean isCommentAllowed() {
        return flag("comment_allowed");
    }

    public boolean isCompactModeEnabled() {
        return flag("compact_mode_enabled");
    }

    public boolean isCompactModeSuppressed() {
        return flag("compact_mode_suppressed");
    }

    public boolean isCompactPanelForced() {
        return flag("compact_panel_forced");
    }

    public boolean isCompactPanelPreferred() {
        return flag("compact_panel_preferred");
    }

    public boolean isCompactPanelRequired() {
        return flag("compact_panel_required");
    }

    public boolean isCostPending() {
        // True while at least one calculateCost request is in flight.
        return costRequests > 0;
    }

    public boolean isCrewFlow() {
        return flag("crew_flow");
    }

    public boolean isDeliveryFlow() {
        return deliveryMode;
    }

    public boolean isExtraBottomButtonAvailable() {
        return flag("extra_bottom_button_available");
    }

    public boolean isExtraBottomButtonEnabled() {
        return flag("extra_bottom_button_enabled");
    }

    public boolean isFeedbackByRequirements() {
        return flag("feedback_by_requirements");
    }

    public boolean isOrderFilterSourceVisible() {
        return flag("order_filter_source_visible");
    }

    public boolean isPaymentButtonVisible() {
        return flag("payment_button_visible");
    }

    public boolean isPaymentEnabled() {
        return flag("payment_enabled");
    }

    public boolean isPhoneAllowed() {
        return flag("phone_allowed");
    }

    public boolean isPhotoFeedbackEnabled() {
        return flag("photo_feedback_enabled");
    }

    public boolean isPreOrderEnabled() {
        return flag("pre_order_enabled");
    }

    public boolean isPreScreenAllowed() {
        return flag("pre_screen_allowed");
    }

    public boolean isPreviewMode() {
        return flag("preview_mode");
    }

    public boolean isStepByStepOrder() {
        return flag("step_by_step_order");
    }

    public boolean isTallCollapsedMenu() {
        return flag("tall_collapsed_menu");
    }

    public boolean isWidePreOrderTab() {
        return flag("wide_pre_order_tab");
    }

    public boolean shouldShowCrewsForActiveOrder() {
        return flag("should_show_crews_for_active_order");
    }

    public boolean shouldShowCrewsForNewOrder() {
        return flag("should_show_crews_for_new_order");
    }

    public void setAddressRefined(boolean value) {
        setFlag("address_refined", value);
    }

    public void setAddressesLoaded(boolean value) {
        setFlag("addresses_loaded", value);
    }

    public void setCameraUpdateRequired(boolean value) {
        setFlag("camera_update_required", value);
    }

    public void setCrewConfirmed(boolean value) {
        setFlag("crew_confirmed", value);
    }

    public void setPaymentRequired(boolean value) {
        setFlag("payment_required", value);
    }

    public boolean isBlockingCheckRequired() {
        return flag("blocking_check_required");
    }

    // ---- the rest of the order screens' state ----

    private final Map<String, Object> orderData = new HashMap<>();
    /**
     * Change kinds not yet taken in by the screens. setUpdatedOrder and notifyAddressesSwapped add
     * to it; successful updates and the clear methods empty it.
     */
    private final java.util.Set<UpdatedOrder.ChangeType> pendingChanges = java.util.EnumSet.noneOf(UpdatedOrder.ChangeType.class);
    /**
     * Holds FALSE at first; loadOrders emits TRUE after each successful load.
     */
    private final BehaviorSubject<Boolean> orderLoaded = BehaviorSubject.createDefault(Boolean.FALSE);
    private final BehaviorSubject<MapGeoPosition[]> orderPositions = BehaviorSubject.create();
    /**
     * Replays the last estimate to new subscribers; publishPreliminaryInfo feeds it.
     */
    private final io.reactivex.rxjava3.processors.BehaviorProcessor<OrderPreliminaryInfo> preliminaryInfoUpdates =
            io.reactivex.rxjava3.processors.BehaviorProcessor.create();
    /**
     * A PublishProcessor, so a subscriber sees only ratings sent after it subscribed.
     */
    private final io.reactivex.rxjava3.processors.PublishProcessor<Boolean> ratingFinished =
            io.reactivex.rxjava3.processors.PublishProcessor.create();
    private android.location.Location driverLocation;
    private android.location.Location chatLocation;
    private android.location.Location lastKnownLocation;
    private MapGeoPosition pinPosition;
    private MapGeoPosition[] preliminaryTrack;
    private List<EntrancePoint> entrancePoints = new ArrayList<>();
    private Object fundsRequest;
    private Object pendingOrder;
    private Object pendingMessage;
    private Object chatOrder;
    private Object selectedRequirements;
    private Object selectedAttributes;
    private CrewInfo assignedCrew;
    private CrewInfo currentCrew;
    private CrewInfo lastSelectedCrew;
    private ChatView.WorkMode chatWorkMode = ChatView.WorkMode.STATE;
    /**
     * Merged by message id in fetchMessages and read under its own monitor.
     */
    private final List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * -1 means none. The save methods keep the maximum, so these ids only grow.
     */
    private long storedLastReadId = -1;
    private long storedLatestMessageId = -1;
    private int selectedAddressIndex = -1;
    private int invalidAddressIndex = -1;
    private String strictCheckAddresses;
    private String nonStrictCheckAddresses;
    private String finishTime;
    private String sessionPhotos;
    private boolean deliveryMode;
    private boolean needsMapRefresh;
    private boolean needToCenterOnCity;
    private boolean arrivalSelection;
    private boolean abortNotified;
    private boolean holdSuccessShown;
    private boolean orderUpdatesRunning;
    private boolean autoSearchCancelled;
    private OrderForCreatingResponse creatingResponse;
    private OrderForCreatingResponse incorrectAttrResponse;
    private final Map<Integer, AddressBeforeCreating> cachedAddresses = new HashMap<>();
    private final java.util.Set<String> paidOrderIds = new java.util.HashSet<>();
    /**
     * The poller's subscription, held so stopOrderUpdates can dispose it.
     */
    private io.reactivex.rxjava3.disposables.Disposable orderUpdates;

    /**
     * Names per-order entries of orderData. For example, key("tips", 42) is "tips:42", and
     * clearOrderCache(42) drops every name ending in ":42".
     */
    private static String key(String part, Object orderId) {
        return part + ":" + orderId;
    }

    // the location of the driver and of the client

    public void setDriverLocation(android.location.Location location) {
        driverLocation = location;
    }

    /** A location sent in the chat is also the driver's latest one. */
    public void setChatLocation(android.location.Location location) {
        // A location from the chat also replaces the driver location, so both getters agree.
        chatLocation = location;
        driverLocation = location;
    }

    /** The latest location of the driver (from the chat or the order's state). */
    public android.location.Location getCurrentLocation() {
        // The chat location wins while one is set.
        return chatLocation != null ? chatLocation : driverLocation;
    }

    public void updateLocation(android.location.Location location) {
        // A null location is ignored, keeping the last known one.
        if (location != null) {
            lastKnownLocation = location;
        }
    }

    public android.location.Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    // addresses

    public void clearPinState() {
        pinPosition = null;
    }

    /** Where the pin stands: the point last set, else the departure address. */
    public MapGeoPosition getPinPosition() {
        // A point set explicitly wins; otherwise the departure's point is used, and null comes
        // back with no departure.
        if (pinPosition != null) {
            return pinPosition;
        }
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null ? new MapGeoPosition(departure) : null;
    }

    /** Both addresses are given and lie at the same point (to a meter or so). */
    public boolean isSameAddress(Object first, Object second) {
        android.location.Location a = toLocation(first);
        android.location.Location b = toLocation(second);
        // 1e-5 degrees is about a metre of latitude. For example, 55.75000 against 55.750008
        // counts as the same point. Either address without a point gives false.
        return a != null && b != null && Math.abs(a.getLatitude() - b.getLatitude()) < 1e-5
                && Math.abs(a.getLongitude() - b.getLongitude()) < 1e-5;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return uncreatedOrder.getAddresses();
    }

    public int getAddressesCount() {
        return uncreatedOrder.getAddressesCount();
    }

    public void addAddress(AddressBeforeCreating address) {
        // The first address added becomes the departure; every later one is appended as a stop.
        if (uncreatedOrder.getDepartureAddress() == null) {
            uncreatedOrder.setDepartureAddress(address);
        } else {
            uncreatedOrder.addDestinationAddress(address);
        }
        notifyOrderChanged();
    }

    /** Removes the destination (stop) with that index. */
    public void removeAddress(int index) {
        // The index counts stops only, with 0 being the first stop after the departure. An index
        // out of range changes nothing and notifies no one.
        if (index >= 0 && index < uncreatedOrder.getDestinationAddressesCount()) {
            uncreatedOrder.removeDestinationAddressAtIndex(index);
            notifyOrderChanged();
        }
    }

    public AddressBeforeCreating getAddressBeforeCreating() {
        return getDestinationAddress();
    }

    public AddressBeforeCreating getCachedDepartureAddress() {
        return cachedDepartureAddress;
    }

    public AddressBeforeCreating getHistoryAddress() {
        // Slot 0 of the cached addresses, the departure slot.
        return cachedAddresses.get(0);
    }

    /** Keeps an address for the slot (0 departure, 1... destinations) until the order is made. */
    public void setCachedAddressAt(int index, AddressBeforeCreating address) {
        cachedAddresses.put(index, address);
        // The address is also mirrored into one of the single fields. For example, index 2 sets
        // cachedDestinationAddress, and index 0 (or a negative one) sets the departure.
        if (index > 0) {
            cachedDestinationAddress = address;
        } else {
            cachedDepartureAddress = address;
        }
    }

    /** Forgets the address kept for the slot of that address (all of them for null). */
    public void clearCachedAddress(AddressBeforeCreating address) {
        if (address == null) {
            clearCachedAddresses();
            return;
        }
        // Matched by equals, so every slot holding an equal address is cleared.
        cachedAddresses.values().removeIf(cached -> Objects.equals(cached, address));
        if (Objects.equals(cachedDestinationAddress, address)) {
            cachedDestinationAddress = null;
        }
        if (Objects.equals(cachedDepartureAddress, address)) {
            cachedDepartureAddress = null;
        }
    }

    public void clearCachedAddresses() {
        cachedAddresses.clear();
        cachedDestinationAddress = null;
        cachedDepartureAddress = null;
    }

    public void clearAddresses() {
        uncreatedOrder.setAddresses(new ArrayList<>());
        notifyOrderChanged();
    }

    public void resetAddresses() {
        clearAddresses();
        clearCachedAddresses();
    }

    public void clearDepartureAddress() {
        uncreatedOrder.setDepartureAddress(null);
        notifyOrderChanged();
    }

    public void clearDestinationAddress() {
        uncreatedOrder.removeAllDestinationAddress();
        notifyOrderChanged();
    }

    public void clearDestinations() {
        clearDestinationAddress();
    }

    /** The other kind of the addresses: after-creating ones become before-creating ones and back. */
    public List convertAddresses(List addresses) {
        // Each element becomes the other address kind, and anything else passes through unchanged.
        // A null list throws.
        List converted = new ArrayList();
        for (Object address : addresses) {
            if (address instanceof AddressAfterCreating) {
                converted.add(new AddressBeforeCreating((AddressAfterCreating) address));
            } else if (address instanceof AddressBeforeCreating) {
                converted.add(new AddressAfterCreating((AddressBeforeCreating) address));
            } else {
                converted.add(address);
            }
        }
        return converted;
    }

    /** A new departure: the entrances found for the previous one no longer apply. */
    public void onDepartureChanged(AddressBeforeCreating newDeparture, AddressBeforeCreating previous) {
        // Addresses without points never count as the same, so they always clear the entrances and
        // the pin.
        if (!isSameAddress(newDeparture, previous)) {
            entrancePoints = new ArrayList<>();
            pinPosition = null;
        }
    }

    public void notifyAddressesSwapped() {
        // Marks the route as changed for the follow screen; resetRouteChanged takes it back.
        pendingChanges.add(UpdatedOrder.ChangeType.ADDRESSES);
        notifyOrderChanged();
    }

    public List<EntrancePoint> getEntrancePoints() {
        return entrancePoints;
    }

    public void setEntrancePoints(List<EntrancePoint> points) {
        // Null becomes an empty list, so getEntrancePoints never returns null.
        entrancePoints = points != null ? points : new ArrayList<>();
    }

    public int getSelectedAddressIndex() {
        return selectedAddressIndex;
    }

    public void setSelectedAddressIndex(int index) {
        selectedAddressIndex = index;
    }

    public void setEditingStopIndex(int index) {
        // Shares stopIndex with setSelectedCrewGroup and setRetryCount.
        stopIndex = index;
    }

    public void startArrivalSelection() {
        arrivalSelection = true;
        // Points at the last stop, and max keeps it at 0 with no stops. For example, 3 stops give
        // index 2.
        selectedAddressIndex = Math.max(0, uncreatedOrder.getDestinationAddressesCount() - 1);
    }

    public int getInvalidAddressIndex() {
        return invalidAddressIndex;
    }

    public String getStrictCheckAddresses() {
        return strictCheckAddresses;
    }

    public String getNonStrictCheckAddresses() {
        return nonStrictCheckAddresses;
    }

    public void clearNeedToCenterOnCity() {
        needToCenterOnCity = false;
    }

    // positions and tracks for the map

    private static MapGeoPosition[] positionsOf(List<AddressBeforeCreating> addresses) {
        List<MapGeoPosition> positions = new ArrayList<>();
        if (addresses != null) {
            for (AddressBeforeCreating address : addresses) {
                // Addresses without coordinates are skipped, so the array can be shorter than the
                // address list.
                if (address != null && address.withCoordinates()) {
                    positions.add(new MapGeoPosition(address));
                }
            }
        }
        return positions.toArray(new MapGeoPosition[0]);
    }

    /** The order's addresses that have a point, in route order. */
    public MapGeoPosition[] getMapPositions() {
        return positionsOf(uncreatedOrder.getAddresses());
    }

    public MapGeoPosition[] getRoutePositions() {
        CreatedOrder order = getCurrentOrder();
        // The server's track of the current order comes first; otherwise the draft's points are
        // used.
        if (order != null && order.getTrack() != null) {
            return order.getTrack();
        }
        return getMapPositions();
    }

    /** The points between the stops of the route the server found (none without an estimate). */
    public MapGeoPosition[] getExtraRoutePoints() {
        MapGeoPosition[] track = getPreliminaryTrack();
        return track != null ? track : new MapGeoPosition[0];
    }

    /** The route of the estimated trip for the chosen crew group. */
    public MapGeoPosition[] getPreliminaryTrack() {
        if (preliminaryTrack != null) {
            return preliminaryTrack;
        }
        // Null with neither a set track nor an estimate; getExtraRoutePoints turns that null into
        // an empty array.
        return preliminaryInfo != null ? preliminaryInfo.getRouteByCrewGroup(crewGroupId()) : null;
    }

    public MapGeoPosition[] getPreviewTrack() {
        return getPreliminaryTrack();
    }

    /** The points the map's ripples are drawn at: the addresses of the order. */
    public MapGeoPosition[] getRipplePositions() {
        return getMapPositions();
    }

    public void clearRouteState() {
        preliminaryTrack = null;
    }

    public void clearRouteInfo() {
        // The current order's track goes too, so getRoutePositions falls back to the draft's
        // points.
        preliminaryTrack = null;
        CreatedOrder order = getCurrentOrder();
        if (order != null) {
            order.setTrack(null);
        }
    }

    /** The positions of the order's addresses each time the order changes. */
    public io.reactivex.rxjava3.core.Observable<MapGeoPosition[]> getOrderSubject() {
        // Each emission, the first TRUE included, is mapped to a new array of the draft's points
        // at that moment.
        return orderChanges.map(changed -> getMapPositions());
    }

    public boolean needsMapRefresh() {
        return needsMapRefresh;
    }

    public void resetMapRefresh() {
        needsMapRefresh = false;
    }

    // crews

    public boolean isAuctionCrew(CrewType crewType) {
        return isAuction(crewType);
    }

    public CrewInfo getCurrentCrew() {
        // Falls back to the crew assigned to the active order.
        return currentCrew != null ? currentCrew : getAssignedCrewInfo();
    }

    public void setCurrentCrew(CrewInfo crew) {
        currentCrew = crew;
        // lastSelectedCrew keeps the last non-null crew; setting null clears only currentCrew.
        if (crew != null) {
            lastSelectedCrew = crew;
        }
    }

    public CrewInfo getLastSelectedCrew() {
        return lastSelectedCrew != null ? lastSelectedCrew : selectedCrew;
    }

    public void setAssignedCrew(CrewInfo crew) {
        // The crew is also written into the current order's model, so getAssignedCrewInfo sees it
        // when that order is the active one.
        assignedCrew = crew;
        CreatedOrder order = getCurrentOrder();
        if (order != null) {
            order.setAssignedCrew(crew);
        }
    }

    public CrewInfo getChatCrewInfo() {
        return assignedCrew != null ? assignedCrew : getAssignedCrewInfo();
    }

    /** The crew the crew panel shows (the suggested or assigned one): the pending crew. */
    public void setSelectedCrewInfo(CrewInfo crew) {
        pendingCrew = crew;
    }

    public void clearCrewInfo() {
        selectedCrew = null;
        pendingCrew = null;
        currentCrew = null;
        assignedCrew = null;
    }

    public void clearSuggestedCrew() {
        pendingCrew = null;
    }

    public void resetCrewSearch() {
        autoSearchCancelled = false;
        crewUnavailable = false;
    }

    public void cancelAutoSearch() {
        // Also turns auto search off in the draft itself, so an order created afterwards goes
        // without it.
        autoSearchCancelled = true;
        uncreatedOrder.setUseAutoSearch(false);
    }

    public int getCrewGroupId() {
        CreatedOrder order = getCurrentOrder();
        // The current order's crew group wins over the one chosen for the draft.
        return order != null ? order.getCrewGroupId() : crewGroupId();
    }

    public void clearSelectedCrewGroup() {
        clearCrewGroup();
    }

    public CrewType getSelectedCrewType() {
        return app.settings.CrewTypeRepository.getInstance().getCurrentCrewType();
    }

    public void clearSelectedTariff() {
        clearCrewGroup();
        preliminaryInfo = null;
    }

    /** Taxi company of the order's crew group (0 for none). */
    public int getTaxiCompanyId() {
        return intSetting("taxi_company_id", 0);
    }

    /** Minutes the automatic crew search goes on before it stops ("auto_search_timeout"). */
    public int getAutoSearchTimeoutMinutes() {
        // 10 minutes when the setting is absent.
        return intSetting("auto_search_timeout", 10);
    }

    /** Limits read from the settings per crew type ("blocked_crew_groups" ...). */
    private boolean listedFor(String name, CrewType crewType) {
        JsonElement ids = settings.get(name);
        // A null type, a null type id or a missing array gives false.
        if (crewType == null || crewType.getCrewTypeId() == null || ids == null || !ids.isJsonArray()) {
            return false;
        }
        for (JsonElement id : ids.getAsJsonArray()) {
            // For example, with blocked_crew_groups [3, 5] and a type whose id is 5,
            // isOrderBlocked returns true.
            if (id.getAsInt() == crewType.getCrewTypeId()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPriceHighlightDisabled(CrewType crewType) {
        return listedFor("no_price_highlight_crew_groups", crewType);
    }

    public boolean isOrderBlocked(CrewType crewType) {
        return listedFor("blocked_crew_groups", crewType);
    }

    public boolean isCrewLimited(CrewType crewType) {
        return listedFor("limited_crew_groups", crewType);
    }

    public boolean isEstimateFixed(CrewType crewType) {
        return listedFor("fixed_estimate_crew_groups", crewType);
    }

    public boolean hasSpecialCost(CrewType crewType) {
        OrderPreliminaryInfo.Cost cost = preliminaryInfo != null && crewType != null ? preliminaryInfo.getCostForCrewGroup(crewType) : null;
        // A cost counts as special when the estimate names a tariff kind for that crew group.
        return cost != null && cost.getTariffKind() != null;
    }

    public boolean hasCostCorrection(CrewType crewType) {
        OrderPreliminaryInfo.Cost cost = preliminaryInfo != null && crewType != null ? preliminaryInfo.getCostForCrewGroup(crewType) : null;
        return cost != null && cost.isCrossedSumExists();
    }

    /** The minimum cost, raised to the estimate's crossed-out sum when the tariff is corrected. */
    public double getCorrectedMinCost(double minCost, CrewType crewType) {
        OrderPreliminaryInfo.Cost cost = preliminaryInfo != null && crewType != null ? preliminaryInfo.getCostForCrewGroup(crewType) : null;
        // For example, a minimum of 300 with a crossed-out sum of 350 gives 350, and with a
        // crossed-out sum of 250 gives 300. Without a correction the minimum passes through
        // unchanged.
        return cost != null && cost.isCrossedSumExists() ? Math.max(minCost, cost.getCrossedSum()) : minCost;
    }

    // the order being made

    public UncreatedOrder getOrderParams() {
        return uncreatedOrder;
    }

    public UncreatedOrder getOrderData() {
        return uncreatedOrder;
    }

    public UncreatedOrder getOrderRequest() {
        return uncreatedOrder;
    }

    /** The order's time: now, or the pre-order's departure time. */
    public UncreatedOrder getOrderTime() {
        return uncreatedOrder;
    }

    public String getPassengerName() {
        return uncreatedOrder.getPassengerName();
    }

    public void setPassengerName(String name) {
        uncreatedOrder.setPassengerName(name);
    }

    public void setPhoneToDial(String phone) {
        uncreatedOrder.setPhoneToDial(phone);
    }

    public void setPhoneNumber(String phone) {
        uncreatedOrder.setPhoneToDial(phone);
    }

    /** The phone the order is for: the order's own, else the signed-in one. */
    public String getOrderPhone() {
        String phone = uncreatedOrder.getPhoneToDial();
        // A null or empty draft phone falls back to the signed-in phone.
        return phone != null && !phone.isEmpty() ? phone : authToken();
    }

    /** The crew type chosen delivers goods: the delivery flow (isDeliveryFlow). */
    public void setDeliveryMode(boolean delivery) {
        deliveryMode = delivery;
    }

    public void setSelectedRequirements(Object requirements) {
        selectedRequirements = requirements;
        // Dropping the requirements also empties requirementIds in place.
        if (requirements == null) {
            requirementIds.clear();
        }
    }

    public void setSelectedAttributes(Object attributes) {
        selectedAttributes = attributes;
        // Dropping the selection also forgets the attributes set through setAttributes.
        if (attributes == null) {
            this.attributes = null;
        }
    }

    public void clearOptions() {
        setSelectedRequirements(null);
        setSelectedAttributes(null);
    }

    public void clearOrderOptions() {
        clearOptions();
    }

    public void clearSelectedServices() {
        clearOptions();
    }

    public void resetComment() {
        comment = null;
        // Clears both the facade's comment, which orderBody sends, and the draft's own comment
        // field.
        uncreatedOrder.setComment(null);
    }

    public void resetPreliminaryTime() {
        uncreatedOrder.setDepartureTimeNow();
    }

    public void resetPassengers() {
        uncreatedOrder.setPassengerName(null);
        uncreatedOrder.setPhoneToDial(null);
    }

    public void resetPaymentType() {
        // orderData entries with no order suffix, so the per-order clears leave them alone.
        orderData.remove("payment_type");
    }

    public void resetDiscount() {
        orderData.remove("discount");
    }

    public void clearOrderDraft() {
        clearDraft();
        savedUncreatedOrder = null;
    }

    public void clearUncreatedOrder() {
        uncreatedOrder = new UncreatedOrder();
        notifyOrderChanged();
    }

    public void resetOrderSettings() {
        // Drops the server settings and every local flag. Afterwards all flags read false and
        // intSetting falls back until loadSettings runs again.
        settings = new JsonObject();
        flags.clear();
    }

    public void setFundsRequest(Object request) {
        fundsRequest = request;
    }

    public void clearFrequentState() {
        // Only the pending change kinds and the map-refresh mark; updatedOrder stays.
        pendingChanges.clear();
        needsMapRefresh = false;
    }

    public void resetCombined() {
        multiOrder = false;
    }

    public void reportCrewSelection() {
        needsMapRefresh = true;
        notifyOrderChanged();
    }

    /** A further step (choosing a crew or the requirements) comes before the order is sent. */
    public boolean needsNextStep() {
        // True only while crew selection is on and no crew has been chosen.
        return flag("crew_selection_enabled") && selectedCrew == null;
    }

    /** An estimate is due: none yet, or the screens asked for a new one (setNeedToCalculateCost). */
    public boolean needsPreliminaryCost() {
        // For example, with the switch on and an estimate held, setNeedToCalculateCost(true) plus
        // a departure with a point gives true. The next successful calculateCost clears the flag.
        return canCalculatePreliminaryCost() && (preliminaryInfo == null || local("need_to_calculate_cost"))
                && hasRequiredAddresses();
    }

    // the estimate

    public void clearPreliminaryState() {
        clearPreliminaryInfo();
        // Also forgets which order was estimated and any set track.
        preliminaryOrder = null;
        preliminaryTrack = null;
    }

    public void clearCostState() {
        clearPreliminaryState();
    }

    public void clearCost() {
        clearPreliminaryState();
    }

    public void clearPreliminaryCost() {
        clearPreliminaryState();
    }

    public void resetPrice() {
        clearPreliminaryState();
    }

    public void clearDepartureWarning() {
        orderData.remove("departure_warning");
    }

    public void clearWarningText() {
        orderData.remove("warning_text");
    }

    /** Estimates the order (the one given, or the one being made) and keeps the answer. */
    public Single<OrderPreliminaryInfo> calculatePreliminaryInfo(UncreatedOrder order) {
        return calculatePreliminaryCost(order != null ? order : uncreatedOrder);
    }

    public Single<OrderPreliminaryInfo> loadPreliminaryInfo(String cardId) {
        // The first step stores the estimate; the second publishes and returns it.
        return calculatePreliminaryCost(cardId).andThen(Single.fromCallable(this::publishPreliminaryInfo));
    }

    public Single<OrderPreliminaryInfo> getPreliminaryCost() {
        return loadPreliminaryInfo(null);
    }

    private OrderPreliminaryInfo publishPreliminaryInfo() {
        // Fails when the request stored nothing, so subscribers never receive null.
        if (preliminaryInfo == null) {
            throw new IllegalStateException("no estimate");
        }
        preliminaryInfoUpdates.onNext(preliminaryInfo);
        return preliminaryInfo;
    }

    public io.reactivex.rxjava3.core.Flowable<OrderPreliminaryInfo> observePreliminaryInfo() {
        // A slow subscriber keeps only the newest estimate.
        return preliminaryInfoUpdates.onBackpressureLatest();
    }

    /** The estimated cost for the chosen crew group, each time an estimate arrives. */
    public io.reactivex.rxjava3.core.Flowable<Double> getPriceStateUpdates() {
        return preliminaryInfoUpdates.map(info -> {
            OrderPreliminaryInfo.Cost cost = info.getCostForSelectedCrewGroup();
            // No cost for the selected crew group maps to 0.0.
            return cost != null ? cost.getCost() : 0.0;
        });
    }

    /** The lowest cost among the crew groups of the estimate (0 without one). */
    public double getMinTariffAmount() {
        double min = 0;
        if (preliminaryInfo != null && preliminaryInfo.getCostItem() != null) {
            for (OrderPreliminaryInfo.Cost cost : preliminaryInfo.getCostItem()) {
                // Zero and negative costs are skipped, and the first positive cost seeds the
                // minimum. For example, costs [0, 450, 300, 500] give 300, and all zero gives 0.
                if (cost != null && cost.getCost() > 0 && (min == 0 || cost.getCost() < min)) {
                    min = cost.getCost();
                }
            }
        }
        return min;
    }

    /** The cost of the current order: the auction's default cost or the estimate's. */
    public double getOrderCost() {
        CreatedOrder order = getCurrentOrder();
        // The auction's default cost wins when above 0; otherwise the estimate for the selected
        // crew group; otherwise 0.
        if (order != null && order.getAuctionDefaultCost() > 0) {
            return order.getAuctionDefaultCost();
        }
        OrderPreliminaryInfo.Cost cost = preliminaryInfo != null ? preliminaryInfo.getCostForSelectedCrewGroup() : null;
        return cost != null ? cost.getCost() : 0.0;
    }

    // creating the order

    public void cancelOrderCreation() {
        orderCreating = false;
    }

    public void cancelOrderCreating() {
        orderCreating = false;
    }

    public void resetOrderCreation() {
        orderCreating = false;
        orderCreateResponse = null;
        creatingResponse = null;
    }

    public void resetCreatingState() {
        resetOrderCreation();
    }

    public void setCreatingResponse(OrderForCreatingResponse response) {
        creatingResponse = response;
        // The same response is kept both as the typed answer and as the untyped one that
        // orderCreateResponse holds.
        orderCreateResponse = response;
    }

    public void storeCreatingResponse(OrderForCreatingResponse response) {
        setCreatingResponse(response);
    }

    public OrderCreationState getCreationState() {
        return OrderCreationState.from(creatingResponse);
    }

    public void setIncorrectAttrResponse(OrderForCreatingResponse response) {
        incorrectAttrResponse = response;
    }

    public void saveIncorrectAttrResponse(OrderForCreatingResponse response) {
        setIncorrectAttrResponse(response);
    }

    public IncorrectAttribute getIncorrectAttribute() {
        return IncorrectAttribute.from(incorrectAttrResponse);
    }

    public void setPendingOrder(Object order) {
        pendingOrder = order;
    }

    public void clearPendingOrder() {
        // Clears both the untyped pending order and the pending id, so hasPendingOrder turns
        // false.
        pendingOrder = null;
        pendingOrderId = null;
    }

    public void clearPendingOrderUuidState() {
        orderData.remove("order_uuid");
    }

    /** Sends the order being made to the server; the new order becomes the active one. */
    public Single<CreatedOrder> submitOrder() {
        return Single.fromCallable(() -> {
            JsonObject body = orderBody();
            // The UUID stays in orderData until a create call succeeds, so calling submitOrder
            // again after a failed call sends the same UUID.
            String uuid = (String) orderData.computeIfAbsent("order_uuid", k -> java.util.UUID.randomUUID().toString());
            JsonObject data = dataOf(ApiClient.getInstance().createOrder(authToken(), uuid, body));
            // Removed only after dataOf has accepted the answer.
            orderData.remove("order_uuid");
            // An answer with no order_id counts as a failed creation.
            String orderId = data.has("order_id") ? data.get("order_id").getAsString() : null;
            if (orderId == null) {
                throw new IOException("the order was not created");
            }
            // The id stays pending until the fetch succeeds. If fetchOrder fails, hasPendingOrder
            // stays true and setSyncRequired can load it later.
            pendingOrderId = orderId;
            return fetchOrder(orderId);
        }).doOnSuccess(order -> {
            // Runs on success only: the order is stored, made active, the pending id cleared, and
            // listeners notified.
            putOrder(order);
            activeOrder = order;
            pendingOrderId = null;
            notifyOrderChanged();
        });
    }

    // the orders followed

    public void setCurrentOrderId(String orderId) {
        CreatedOrder order = findOrder(orderId);
        // A stored id becomes active at once. An unknown one is kept pending for loadOrder, and
        // the active order stays as it was.
        if (order != null) {
            activeOrder = order;
        } else {
            pendingOrderId = orderId;
        }
    }

    public long getCurrentOrderId() {
        CreatedOrder order = getCurrentOrder();
        // -1 when there is no current order.
        return order != null ? order.getOrderId() : -1L;
    }

    public long getActiveOrderId() {
        return activeOrder != null ? activeOrder.getOrderId() : -1L;
    }

    public void clearActiveOrder() {
        activeOrder = null;
    }

    public void resetCurrentOrder() {
        clearActiveOrder();
        clearCrewInfo();
        notifyOrderChanged();
    }

    public void resetCurrentOrderSelection() {
        selectedAddressIndex = -1;
    }

    public void refreshOrder() {
        startRefreshing();
    }

    public boolean hasActiveOrdersList(boolean activeOnly) {
        return getActiveOrdersCount(activeOnly) > 0;
    }

    public List<CreatedOrder> filterActiveOrders(Object ignored) {
        List<CreatedOrder> active = new ArrayList<>();
        for (CreatedOrder order : getOrders()) {
            if (!isFinished(order)) {
                active.add(order);
            }
        }
        return active;
    }

    public boolean isStateCancelable(String state) {
        return canCancelInState(state);
    }

    public void setUpdatedOrder(UpdatedOrder order) {
        updatedOrder = order;
        // A non-null update marks ALL and ADDRESSES as changed. Null leaves the pending set as it
        // is; clearUpdatedOrderCache empties it.
        if (order != null) {
            pendingChanges.add(UpdatedOrder.ChangeType.ALL);
            pendingChanges.add(UpdatedOrder.ChangeType.ADDRESSES);
        }
    }

    public void setOrderChanges(Object changes) {
        // Only null has an effect, clearing the pending changes; any other value is ignored.
        if (changes == null) {
            pendingChanges.clear();
        }
    }

    public void clearPendingUpdates() {
        pendingChanges.clear();
    }

    public boolean isOrderChanged(UpdatedOrder.ChangeType type) {
        // ALL asks whether anything is pending; other kinds are looked up one by one. For example,
        // with {ADDRESSES} pending, both ALL and ADDRESSES give true.
        return type == UpdatedOrder.ChangeType.ALL ? !pendingChanges.isEmpty() : pendingChanges.contains(type);
    }

    public void clearUpdatedOrderCache() {
        updatedOrder = null;
        pendingChanges.clear();
    }

    /** Sends the changed order (updatedOrder) to the server, then reloads it. */
    public Completable updateCurrentOrder() {
        return Completable.fromAction(() -> {
            CreatedOrder order = getCurrentOrder();
            // With no current order, or nothing changed, it completes without a request.
            if (order == null || updatedOrder == null) {
                return;
            }
            JsonObject body = gson.toJsonTree(updatedOrder).getAsJsonObject();
            body.addProperty("order_id", order.getOrderId());
            dataOf(ApiClient.getInstance().updateOrder(authToken(), body));
            // The order is reloaded after the change so the stored copy matches the server.
            putOrder(fetchOrder(String.valueOf(order.getOrderId())));
            // Pending changes are cleared only after both the update and the reload succeeded.
            pendingChanges.clear();
        });
    }

    /**
     * Sends the client's changes of the current order. The answer's code tells whether the server
     * took them (SUCCESS, and the order is read again) or refused a value (its message).
     */
    public Single<UpdatedOrder.UpdateResult> sendUpdatedOrder() {
        return Single.fromCallable(() -> {
            UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
            CreatedOrder order = getCurrentOrder();
            // No current order gives ATTR_ERROR without any request.
            if (order == null) {
                result.code = UpdatedOrder.ATTR_ERROR;
                return result;
            }
            // Nothing edited (an acceleration asked for the update): the order's requirements go as they stand.
            JsonObject body = updatedOrder != null ? gson.toJsonTree(updatedOrder).getAsJsonObject() : new JsonObject();
            // With nothing edited, the current requirements are added; an edited order goes
            // without them.
            if (updatedOrder == null) {
                body.add("requirements", gson.toJsonTree(requirements.RequirementsManager.getInstance().getRequirements(true)));
            }
            body.addProperty("order_id", order.getOrderId());
            Response<JsonObject> response = ApiClient.getInstance().updateOrder(authToken(), body);
            JsonObject answer = response != null ? response.body() : null;
            // The code is read directly rather than through dataOf, so a refusal comes back as a
            // result instead of failing the Single. A missing response, body or code gives
            // ATTR_ERROR.
            result.code = answer != null && answer.has("code") ? answer.get("code").getAsInt() : UpdatedOrder.ATTR_ERROR;
            result.message = answer != null && answer.has("descr") ? answer.get("descr").getAsString() : null;
            // Only SUCCESS reloads the order and clears the pending changes. If that reload fails,
            // the Single fails even though the server took the change.
            if (result.code == UpdatedOrder.SUCCESS) {
                putOrder(fetchOrder(String.valueOf(order.getOrderId())));
                pendingChanges.clear();
            }
            return result;
        });
    }

    /** Offers the driver another price for the auction order. */
    public Single<UpdatedOrder.UpdateResult> updateAuctionPrice(double price) {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCurrentOrder();
            JsonObject body = new JsonObject();
            // With no current order the id -1 is sent.
            body.addProperty("order_id", order != null ? order.getOrderId() : -1L);
            body.addProperty("amount", price);
            // The answer is read the same way as in sendUpdatedOrder, without dataOf.
            Response<JsonObject> response = ApiClient.getInstance().sendAuctionRequest(authToken(), body);
            UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
            JsonObject answer = response.body();
            result.code = answer != null && answer.has("code") ? answer.get("code").getAsInt() : UpdatedOrder.ATTR_ERROR;
            result.message = answer != null && answer.has("descr") ? answer.get("descr").getAsString() : null;
            return result;
        });
    }

    /** Whether the current order is being auctioned (its state from the server). */
    public Single<Boolean> loadAuctionState() {
        return loadCurrentOrder().map(CreatedOrder::isInAuctionMode);
    }

    /** The orders of the client from the server; they replace the stored ones. */
    public Completable loadOrders() {
        return Completable.fromAction(() -> {
            // The fixed "active" argument is the list filter sent to the server.
            JsonObject data = dataOf(ApiClient.getInstance().getOrders(authToken(), !isAnonymousOrder(), "active",
                    vtmKey(), false, null, null));
            List<CreatedOrder> loaded = new ArrayList<>();
            if (data.has("orders") && data.get("orders").isJsonArray()) {
                for (JsonElement element : data.getAsJsonArray("orders")) {
                    // Each raw element is kept by order id for cancelCost.
                    CreatedOrder order = gson.fromJson(element, CreatedOrder.class);
                    answers.put(order.getOrderId(), element.getAsJsonObject());
                    loaded.add(order);
                }
            }
            // The stored list is replaced whole, under the lock, only after every element has
            // parsed; a parse failure leaves the old list.
            synchronized (orders) {
                orders.clear();
                orders.addAll(loaded);
            }
            // orderLoaded emits before the change notice, so load listeners hear first.
            orderLoaded.onNext(Boolean.TRUE);
            notifyOrderChanged();
        });
    }

    /** The stored orders each time they change. */
    public io.reactivex.rxjava3.core.Flowable<List<CreatedOrder>> observeOrders() {
        // LATEST keeps only the newest change when the consumer lags, and each emission copies the
        // list.
        return orderChanges.toFlowable(io.reactivex.rxjava3.core.BackpressureStrategy.LATEST)
                .map(changed -> getOrders());
    }

    /** Whether the orders have been loaded, now and on each load. */
    public io.reactivex.rxjava3.core.Observable<Boolean> getBehaviorSubject() {
        return orderLoaded;
    }

    public io.reactivex.rxjava3.core.Observable<Boolean> orderChanges() {
        return orderChanges;
    }

    /** Loads the order again; answers its id, as the crew screen's stream goes on with it. */
    public Single<Long> getOrderById(long orderId) {
        return loadOrderInfo(String.valueOf(orderId)).map(CreatedOrder::getOrderId);
    }

    public Single<CreatedOrder> refreshActiveOrder() {
        return loadCurrentOrder();
    }

    /** The order named by a link (".../order/<id>" or "?order_id=<id>"). */
    public Single<CreatedOrder> loadOrderByUri(android.net.Uri uri) {
        return Single.defer(() -> {
            // The query parameter wins; otherwise the last path segment is used. For example, a
            // path ending in /order/42 gives "42", and ?order_id=7 gives "7".
            String id = uri != null ? uri.getQueryParameter("order_id") : null;
            if (id == null && uri != null) {
                // defer reads the Uri at subscribe time; a null Uri fails with an IOException.
                id = uri.getLastPathSegment();
            }
            return id != null ? loadOrder(id) : Single.error(new IOException("no order in " + uri));
        });
    }

    /** The promo code a deep link carries ("promo" or "code"). */
    public Single<String> parseDeepLink(android.net.Uri uri) {
        return Single.fromCallable(() -> {
            // "promo" is tried before "code". With neither, the Single fails; a null Uri throws
            // inside the callable and fails it too.
            String code = uri.getQueryParameter("promo");
            if (code == null) {
                code = uri.getQueryParameter("code");
            }
            if (code == null) {
                throw new IOException("no promo code in " + uri);
            }
            return code;
        });
    }

    private OrderForStateResponse fetchState(String orderId) throws IOException {
        return fetchState(orderId, false);
    }

    private OrderForStateResponse fetchState(String orderId, boolean withTrack) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken(), orderId, true, null,
                true, true, true, !isAnonymousOrder(), null, vtmKey(), withTrack, false);
        return gson.fromJson(dataOf(response), OrderForStateResponse.class);
    }

    public Single<OrderForStateResponse> getOrderState(String orderId, boolean withTrack) {
        return Single.fromCallable(() -> fetchState(orderId, withTrack));
    }

    public Single<OrderForStateResponse> requestOrderState(long orderId) {
        return getOrderState(String.valueOf(orderId), false);
    }

    /** The same, for an id as a push carries it. */
    public Single<OrderForStateResponse> requestOrderState(String orderId) {
        return getOrderState(orderId, false);
    }

    /** The state of the current order; the order itself is reloaded when asked. */
    public io.reactivex.rxjava3.core.Flowable<OrderForStateResponse> requestOrderState(boolean reload, boolean withTrack) {
        return Single.defer(() -> {
            // The current order is read at subscribe time, not at call time.
            CreatedOrder order = getCurrentOrder();
            if (order == null) {
                return Single.<OrderForStateResponse>error(new IOException("no current order"));
            }
            // With reload, the order is fetched and stored first, then its state is asked
            // separately, so two requests are made.
            if (reload) {
                putOrder(fetchOrder(String.valueOf(order.getOrderId())));
            }
            // The returned state is not stored here.
            return getOrderState(String.valueOf(order.getOrderId()), withTrack);
        }).toFlowable();
    }

    /** Reloads the order's state (it is kept with the order). */
    public Completable loadOrderState(long orderId) {
        return Completable.fromAction(() -> putOrder(fetchOrder(String.valueOf(orderId))));
    }

    public Single<OrderForStateResponse> loadOrderState(long orderId, boolean withTrack) {
        return getOrderState(String.valueOf(orderId), withTrack);
    }

    public Completable getOrderMaybe() {
        return loadCurrentOrder().ignoreElement();
    }

    public Completable getOrderStateUpdates() {
        return loadCurrentOrder().ignoreElement();
    }

    /** The payment part (bill) of the current order's state. */
    public Single<OrderForStateResponse> loadPaymentInfo() {
        return Single.defer(() -> {
            CreatedOrder order = getCurrentOrder();
            return order != null ? getOrderState(String.valueOf(order.getOrderId()), false)
                    : Single.<OrderForStateResponse>error(new IOException("no current order"));
        });
    }

    /** A warning the server has for the order being made ("warning_text" of the order settings). */
    public Single<String> getWarningState() {
        // Reloads the settings first, so a failed load fails the Single.
        return loadSettings().andThen(Single.fromCallable(() -> {
            JsonElement warning = settings.get("warning_text");
            // A missing or JSON-null warning gives "".
            return warning != null && !warning.isJsonNull() ? warning.getAsString() : "";
        }));
    }

    /** Whether crews can take the order now (crews near the departure address). */
    public Single<Boolean> checkCrewsAvailable() {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            // The crew group goes when above 0 and the departure's coordinates when there is a
            // departure.
            if (crewGroupId() > 0) {
                body.addProperty("crew_group_id", crewGroupId());
            }
            AddressBeforeCreating departure = getDepartureAddress();
            if (departure != null) {
                body.addProperty("lat", departure.getLatitude());
                body.addProperty("lon", departure.getLongitude());
            }
            JsonObject data = dataOf(ApiClient.getInstance().getCrewsInfo(authToken(), body));
            // True when the answer lists at least one crew; a missing or non-array crews field
            // gives false.
            return data.has("crews") && data.get("crews").isJsonArray() && data.getAsJsonArray("crews").size() > 0;
        });
    }

    /** The order's picture (its route) as base64. */
    public Single<String> loadOrderImage(long orderId) {
        return Single.fromCallable(() -> {
            // An answer without an image fails with an IOException naming the order.
            JsonObject data = dataOf(ApiClient.getInstance().getOrderImage(authToken(), orderId));
            if (!data.has("image")) {
                throw new IOException("no image for order " + orderId);
            }
            return data.get("image").getAsString();
        });
    }

    /** The order's states every 5 seconds, the first at once (the finish screen waits for its bill, ready or not). */
    public io.reactivex.rxjava3.core.Flowable<CreatedOrder> observeOrderState(boolean immediately, boolean readyToProcess) {
        // The first tick comes at 0 or 5 s, then every 5 s. Ticks with no current order are
        // skipped. concatMapSingle waits for each load before the next, and onBackpressureDrop
        // drops ticks that arrive meanwhile. A failed load ends the stream.
        return io.reactivex.rxjava3.core.Flowable.interval(immediately ? 0 : 5, 5, java.util.concurrent.TimeUnit.SECONDS)
                .onBackpressureDrop()
                .filter(tick -> getCurrentOrder() != null)
                .concatMapSingle(tick -> loadCurrentOrder());
    }

    public void startOrderUpdates() {
        // The running flag stops a second poller from starting.
        if (orderUpdatesRunning) {
            return;
        }
        orderUpdatesRunning = true;
        // Each tick's loadCurrentOrder stores the order and notifies listeners. An error ends the
        // poll and clears the flag, so a later start can run again.
        orderUpdates = observeOrderState(true, true).subscribe(order -> { }, error -> orderUpdatesRunning = false);
    }

    public void stopOrderUpdates() {
        // The flag is cleared before disposing, so startOrderUpdates can run again straight after.
        orderUpdatesRunning = false;
        if (orderUpdates != null) {
            orderUpdates.dispose();
            orderUpdates = null;
        }
    }

    /** The client ends the order. */
    public void finishOrder(String orderId, String vtmKey) {
        // Fire and forget on an io thread; errors are dropped and the method returns at once.
        Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            dataOf(ApiClient.getInstance().finishOrder(authToken(), vtmKey, body));
            // Local per-order data goes only after the server accepted the finish.
            removeOrderState(orderId);
        }).subscribeOn(Schedulers.io()).onErrorComplete().subscribe();
    }

    /** The reason the client gives for cancelling (one of the operator's, or their own words). */
    public void setCancelReason(com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason reason) {
        cancelReason = reason;
    }

    /** Asks the server to cancel the order with the client's reason, then drops it from the stored orders. */
    public Completable cancelOrder(long orderId) {
        return Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            // A reason id above 0 is sent as order_cancel_reason_id. Otherwise the client's own
            // non-empty text goes as client_comment. With neither, no reason is sent.
            if (cancelReason != null && cancelReason.getId() > 0) {
                body.addProperty("order_cancel_reason_id", cancelReason.getId());
            } else if (cancelReason != null && !android.text.TextUtils.isEmpty(cancelReason.getCustomReason())) {
                body.addProperty("client_comment", cancelReason.getCustomReason());
            }
            // Marked before the call, so isCancelRequested reads true while the request runs;
            // doOnError removes the mark.
            cancelRequested.add(orderId);
            dataOf(ApiClient.getInstance().cancelOrder(authToken(), body));
            // After success the reason is forgotten, so it does not carry over to the next cancel;
            // then the order leaves the store and its local data is dropped.
            cancelReason = null;
            closeOrder(orderId);
        }).doOnError(error -> cancelRequested.remove(orderId));
    }

    public void closeOrder(long orderId) {
        // Removes the order from the store, then its orderData entries.
        removeCreatedOrder(orderId);
        clearOrderCache(orderId);
    }

    public void removeOrder(long orderId) {
        removeCreatedOrder(orderId);
    }

    public void markAbortNotified() {
        abortNotified = true;
    }

    public void markHoldSuccessShown() {
        holdSuccessShown = true;
    }

    public TaxophoneTimeZone getOrderTimeZone() {
        return getTimeZone();
    }

    /** Moments the order was created (the first state seen), in ms. */
    public long getOrderCreatedTime() {
        CreatedOrder order = getCurrentOrder();
        // The first call for an order records the device's clock, and later calls return that
        // value. With no current order the result is 0.
        Object created = order != null ? orderData.get(key("created", order.getOrderId())) : null;
        if (created == null && order != null) {
            created = System.currentTimeMillis();
            orderData.put(key("created", order.getOrderId()), created);
        }
        return created != null ? (Long) created : 0L;
    }

    public boolean isOrderInHistory(String orderId) {
        return Boolean.TRUE.equals(orderData.get(key("seen", orderId)));
    }

    public void markOrderSeen(String orderId) {
        orderData.put(key("seen", orderId), Boolean.TRUE);
    }

    public void clearOrderStateCache() {
        orderData.clear();
    }

    public void clearOrderCache() {
        clearOrders();
        orderData.clear();
    }

    // per-order data kept on the device (cleared when the order goes)

    public void clearOrderCache(long orderId) {
        // Drops every name ending in ":" plus the id. For example, id 42 drops "tips:42" and
        // "created:42" but keeps "tips:142".
        orderData.keySet().removeIf(name -> name.endsWith(":" + orderId));
    }

    public void updateOrderVtmKey(long orderId, String vtmKey) {
        // These update methods only drop the order's cached entry; the vtm key argument is not
        // part of the name.
        orderData.remove(key("vtm_key", orderId));
    }

    public void clearOrderVtmKey(long orderId, String vtmKey) {
        // Here the vtm key is part of the name: key("vtm_key:" + k, 42) gives "vtm_key:k:42".
        orderData.remove(key("vtm_key:" + vtmKey, orderId));
    }

    public void updateOrderClient(long orderId, String vtmKey) {
        orderData.remove(key("client", orderId));
    }

    public void updateOrderPhone(long orderId, String vtmKey) {
        orderData.remove(key("phone", orderId));
    }

    public void updateOrderCrew(long orderId, String vtmKey) {
        orderData.remove(key("crew", orderId));
    }

    public void updateOrderDriver(long orderId, String vtmKey) {
        orderData.remove(key("driver", orderId));
    }

    public void updateOrderCar(long orderId, String vtmKey) {
        orderData.remove(key("car", orderId));
    }

    public void updateOrderDeparture(long orderId, String vtmKey) {
        orderData.remove(key("departure", orderId));
    }

    public void updateOrderDestination(long orderId, String vtmKey) {
        orderData.remove(key("destination", orderId));
    }

    public void updateOrderComment(String orderId, String vtmKey) {
        orderData.remove(key("comment", orderId));
    }

    public void updateOrderTimezone(long orderId, String vtmKey) {
        orderData.remove(key("timezone", orderId));
    }

    public void removeOrderState(String orderId) {
        // The id is taken as given, so the suffix match uses it unchanged; the paid mark for that
        // id goes too.
        orderData.keySet().removeIf(name -> name.endsWith(":" + orderId));
        paidOrderIds.remove(orderId);
    }

    public void clearOrderData(String orderId) {
        removeOrderState(orderId);
    }

    public void removeSavedOrder(String orderId) {
        removeOrderState(orderId);
        savedUncreatedOrder = null;
    }

    public java.util.Set<String> getPaidOrderIds() {
        // The live set, not a copy; a caller's changes show here.
        return paidOrderIds;
    }

    public void clearPaymentState() {
        pendingPayments.clear();
    }

    public void clearPaymentInfo() {
        pendingPayments.clear();
        paidOrderIds.clear();
    }

    public void clearCallInfo() {
        uncreatedOrder.setPhoneToDial(null);
    }

    public void setFinishTime(String time) {
        finishTime = time;
    }

    /** The trip's length as the bill shows it ("distance" of the order data), or "". */
    public String getTripDistanceText() {
        CreatedOrder order = getCurrentOrder();
        Object text = order != null ? orderData.get(key("distance", order.getOrderId())) : null;
        return text != null ? text.toString() : "";
    }

    /** The trip's time: when it finished, or "". */
    public String getTripTimeText() {
        CreatedOrder order = getCurrentOrder();
        // A finish time set through setFinishTime wins over the order's own, whichever order is
        // current.
        if (finishTime != null) {
            return finishTime;
        }
        return order != null && order.getFinishTime() != null ? order.getFinishTime() : "";
    }

    // accelerations and tips

    /** The accelerations (raises of the cost) the operator offers, as a JSON array. */
    public String getAccelerationsJson() {
        JsonElement accelerations = settings.get("accelerations");
        // Returned as JSON text; a missing setting or one that is not an array gives null.
        return accelerations != null && accelerations.isJsonArray() ? accelerations.toString() : null;
    }

    public void saveTipsAmount(long orderId, double amount) {
        // Stored as a Double under "tips:<id>", which getTipsForOrder casts back.
        orderData.put(key("tips", orderId), amount);
    }

    public double getTipsForOrder(long orderId) {
        Object tips = orderData.get(key("tips", orderId));
        // 0.0 when no tips were saved for that order.
        return tips != null ? (Double) tips : 0.0;
    }

    public double getTipsAmount() {
        CreatedOrder order = getCurrentOrder();
        return order != null ? getTipsForOrder(order.getOrderId()) : 0.0;
    }

    public double getOrderTips() {
        return getTipsAmount();
    }

    public boolean hasBonusBalance(boolean forOrder) {
        // True only with payment options present and a bonus sum above 0.
        return app.payments.PaymentManager.getInstance().getPaymentOptions() != null
                && app.payments.PaymentManager.getInstance().getPaymentOptions().getBonusSum() > 0;
    }

    // rating and feedback

    public List<FinishOrderAnswer> getAnswersLow() {
        return initBadChoiceItems();
    }

    /** For a middling rating both the bad and the good answers are offered. */
    public List<FinishOrderAnswer> getAnswersMid() {
        return initAllChoiceItems();
    }

    public List<FinishOrderAnswer> getAnswersHigh() {
        return initGoodChoiceItems();
    }

    public List<FinishOrderAnswer> getAnswerList(boolean good) {
        return getSelectedAnswers(good);
    }

    public boolean containsAnswer(FinishOrderAnswer answer, boolean good) {
        return isAnswerSelected(answer, good);
    }

    public void addAnswer(FinishOrderAnswer answer, boolean good) {
        addSelectedAnswer(answer, good);
    }

    public void removeAnswer(FinishOrderAnswer answer, boolean good) {
        removeSelectedAnswer(answer, good);
    }

    public void updateRequirement(Requirement requirement, boolean good) {
        updateFeedbackRequirement(requirement, good);
    }

    public void updateRequirements(List<Requirement> requirements, boolean good) {
        setFeedbackRequirements(requirements, good);
    }

    public void clearRatingState() {
        // Only the rating is reset; the ticked answers and rated requirements stay, unlike
        // clearRatingInfo.
        currentRating = -1;
    }

    public void clearRatingInfo() {
        currentRating = -1;
        clearFeedbackChoices(true);
        clearFeedbackChoices(false);
    }

    public void clearTipsState() {
        CreatedOrder order = getCurrentOrder();
        if (order != null) {
            orderData.remove(key("tips", order.getOrderId()));
        }
    }

    public io.reactivex.rxjava3.core.Flowable<Boolean> observeRatingFinished() {
        return ratingFinished.onBackpressureLatest();
    }

    private JsonObject feedbackBody(long orderId, int rating, String comment) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("rating", rating);
        body.addProperty("comment", comment);
        com.google.gson.JsonArray answers = new com.google.gson.JsonArray();
        // Ratings above 3 send the ticked good answers; 3 and below send the ticked bad ones.
        for (FinishOrderAnswer answer : getSelectedAnswers(rating > 3)) {
            answers.add(answer.getTitle());
        }
        // A rating of exactly 3 adds the good answers after the bad ones. For example, 5 sends
        // good only, 3 sends bad then good, and 2 sends bad only.
        if (rating == 3) {
            for (FinishOrderAnswer answer : getSelectedAnswers(true)) {
                answers.add(answer.getTitle());
            }
        }
        body.add("answers", answers);
        return body;
    }

    /** Sends the rating with the comment; true once the server took it. */
    public io.reactivex.rxjava3.core.Flowable<Boolean> sendCommentFeedback(int rating, String comment) {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCurrentOrder();
            // With no current order, the order id 0 is sent.
            dataOf(ApiClient.getInstance().sendFeedback(authToken(),
                    feedbackBody(order != null ? order.getOrderId() : 0L, rating, comment)));
            return Boolean.TRUE;
        }).toFlowable();
    }

    /** Sends the full feedback: rated requirements, rating, comment and how to keep the driver. */
    public Single<Boolean> sendFeedback(List<Requirement> requirements, int rating, String comment, long orderId,
                                        String favoriteKind) {
        return Single.fromCallable(() -> {
            JsonObject body = feedbackBody(orderId, rating, comment);
            // Null requirements go as an empty list.
            body.add("requirements", gson.toJsonTree(requirements != null ? requirements : new ArrayList<>()));
            body.addProperty("favorite_kind", favoriteKind);
            dataOf(ApiClient.getInstance().sendFeedback(authToken(), body));
            // ratingFinished emits only after the server accepted, so observeRatingFinished hears
            // only successful sends from this method.
            ratingFinished.onNext(Boolean.TRUE);
            return Boolean.TRUE;
        });
    }

    /** Attaches a photo (base64) to the order's feedback; false when the server refused it. */
    public boolean attachPhoto(int photoOrder, String base64, long orderId) {
        // Runs on the calling thread. An IOException, from a failed call or a refusal code,
        // becomes false; other exceptions propagate.
        try {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            body.addProperty("photo_order", photoOrder);
            body.addProperty("image", base64);
            dataOf(ApiClient.getInstance().uploadOrderPhoto(authToken(), body));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void saveSessionPhotos(String photos) {
        sessionPhotos = photos;
    }

    public String getSessionPhotos() {
        return sessionPhotos;
    }

    // chat

    public void setWorkMode(ChatView.WorkMode mode) {
        chatWorkMode = mode;
    }

    public void setChatWorkMode(ChatView.WorkMode mode) {
        chatWorkMode = mode;
    }

    public void setChatOrder(Object order) {
        chatOrder = order;
    }

    public void setPendingMessage(Object message) {
        pendingMessage = message;
    }

    public int getHistoryPageSize() {
        return intSetting("chat_page_size", 20);
    }

    public long getStoredLastReadId() {
        return storedLastReadId;
    }

    public long getStoredLatestMessageId() {
        return storedLatestMessageId;
    }

    public void saveLastReadId(long id) {
        // Math.max keeps the id from moving back: for example, with 15 stored, saving 10 keeps 15.
        storedLastReadId = Math.max(storedLastReadId, id);
    }

    public void saveLastReadMessageId(long id) {
        storedLatestMessageId = Math.max(storedLatestMessageId, id);
    }

    /** Messages after the last one read. */
    public int getUnreadMessagesCount() {
        int count = 0;
        // With storedLastReadId at -1, every held message counts. For example, held ids 5, 6 and 7
        // with 6 read give 1.
        synchronized (chatMessages) {
            for (ChatMessage message : chatMessages) {
                if (message.getId() > storedLastReadId) {
                    count++;
                }
            }
        }
        return count;
    }

    private List<ChatMessage> fetchMessages(long orderId, long sinceId) throws IOException {
        JsonObject data = dataOf(ApiClient.getInstance().getChatMessages(authToken(), vtmKey(), orderId, sinceId));
        List<ChatMessage> messages = new ArrayList<>();
        // A missing or non-array messages field gives an empty list.
        if (data.has("messages") && data.get("messages").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("messages")) {
                messages.add(gson.fromJson(element, ChatMessage.class));
            }
        }
        synchronized (chatMessages) {
            for (ChatMessage message : messages) {
                // A fetched message replaces any held one with the same id and goes to the end of
                // the list.
                chatMessages.removeIf(known -> known.getId() == message.getId());
                chatMessages.add(message);
                // The latest id only grows, whatever order the messages came in.
                storedLatestMessageId = Math.max(storedLatestMessageId, message.getId());
            }
        }
        return messages;
    }

    /** Loads the order's messages after lastId; answers the newest message's id (lastId when none came). */
    public Single<Long> loadMessagesSince(long lastId, long orderId) {
        return Single.fromCallable(() -> {
            List<ChatMessage> messages = fetchMessages(orderId, lastId);
            // The id comes from the last message of the answer. For example, lastId 10 with
            // messages 11 and 12 gives 12; with none it gives 10.
            return messages.isEmpty() ? lastId : messages.get(messages.size() - 1).getId();
        });
    }

    public Single<List<ChatMessage>> loadHistoryMessages(long orderId) {
        return Single.fromCallable(() -> fetchMessages(orderId, -1));
    }

    /** The order's whole chat so far every 5 seconds while subscribed, the first at once (the chat shows each as it is). */
    public io.reactivex.rxjava3.core.Flowable<List<ChatMessage>> loadStateMessages(long orderId) {
        // Fetches the whole history on every tick. One fetch runs at a time, ticks that arrive
        // meanwhile are dropped, and a failed fetch ends the stream.
        return io.reactivex.rxjava3.core.Flowable.interval(0, 5, java.util.concurrent.TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapSingle(tick -> Single.fromCallable(() -> fetchMessages(orderId, -1)));
    }

    private long fetchReadId(long orderId) throws IOException {
        // Sends Long.MAX_VALUE as the since-id and reads only read_id from the answer; a missing
        // read_id gives -1.
        JsonObject data = dataOf(ApiClient.getInstance().getChatMessages(authToken(), vtmKey(), orderId, Long.MAX_VALUE));
        return data.has("read_id") ? data.get("read_id").getAsLong() : -1L;
    }

    /** The id of the last message the driver has read, every 5 seconds. */
    public io.reactivex.rxjava3.core.Flowable<Long> loadReadState(long orderId) {
        return io.reactivex.rxjava3.core.Flowable.interval(0, 5, java.util.concurrent.TimeUnit.SECONDS)
                .onBackpressureDrop()
                .map(tick -> fetchReadId(orderId));
    }

    /** Tells the server the client has read the messages up to lastReadId; answers that id. */
    public Single<Long> loadLastReadState(long lastReadId) {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCurrentOrder();
            // The server is told only when there is a current order and the id is above 0.
            if (order != null && lastReadId > 0) {
                JsonObject body = new JsonObject();
                body.addProperty("order_id", order.getOrderId());
                body.addProperty("message_id", lastReadId);
                dataOf(ApiClient.getInstance().markChatRead(authToken(), vtmKey(), body));
            }
            // The id is saved locally in any case, under the max rule of saveLastReadId.
            saveLastReadId(lastReadId);
            return lastReadId;
        });
    }

    /** Marks the order's messages read on the server and answers them. */
    public Single<List<ChatMessage>> markMessageRead(long orderId) {
        return loadHistoryMessages(orderId).map(messages -> {
            // Marks read up to the last message of the fetched history, on the server and locally;
            // an empty history sends nothing.
            if (!messages.isEmpty()) {
                long last = messages.get(messages.size() - 1).getId();
                JsonObject body = new JsonObject();
                body.addProperty("order_id", orderId);
                body.addProperty("message_id", last);
                dataOf(ApiClient.getInstance().markChatRead(authToken(), vtmKey(), body));
                saveLastReadId(last);
            }
            return messages;
        });
    }

    public void confirmMessages(long lastMessageId) {
        saveLastReadId(lastMessageId);
    }

    // Static forms the crew screen calls, and the start time of the order it follows (-1 when unset).

    private long orderStartTime = -1L;

    public static void clearCreatedOrder() {
        // The static forms act on the single instance returned by getInstance.
        getInstance().clearActiveOrder();
    }

    public static void clearUpdatedOrder() {
        getInstance().setUpdatedOrder(null);
    }

    public static void resetOrderData() {
        getInstance().clearOrder();
    }

    public static void resetOrderSession() {
        getInstance().clearOrderSession();
    }

    public static void resetDraftState() {
        getInstance().resetDraftOrder();
    }

    public static void clearState() {
        getInstance().resetOrderState();
    }

    public static void prepareNewOrder() {
        getInstance().prepareUncreatedOrder();
    }

    public long getOrderStartTime() {
        return orderStartTime;
    }

    public void setOrderStartTime(long time) {
        orderStartTime = time;
    }

    public static OrderFacade facade() {
        return getInstance();
    }
    // ---- the follow screen: what it has already seen of the order ----
    private String seenStatus;
    private CrewInfo seenCrew;

    /** The current order's state is taken as seen. */
    public void resetStatusChanged() {
        CreatedOrder order = getCurrentOrder();
        // Records the current order's state as seen; null with no current order.
        seenStatus = order == null ? null : order.getState();
    }

    /** The current order's crew is taken as seen. */
    public void resetCrewChanged() {
        CreatedOrder order = getCurrentOrder();
        seenCrew = order == null ? null : order.getAssignedCrew();
    }

    /** The route change is taken as seen. */
    public void resetRouteChanged() {
        // Only ADDRESSES is taken back; other pending kinds stay.
        pendingChanges.remove(UpdatedOrder.ChangeType.ADDRESSES);
    }

    /** A finished order the client has not rated yet. */
    public boolean isRatingRequired() {
        CreatedOrder order = getCurrentOrder();
        // Needs a current order in its finished state with no feedback yet.
        return order != null && order.isStateFinished() && order.getFeedback() == null;
    }

    /** The cancel panel stays while the order can still be cancelled. */
    public boolean isSecondaryPanelRequired() {
        CreatedOrder order = getCurrentOrder();
        // Uses the same cancelable_states list from the settings as isCancelAllowed.
        return order != null && isStateCancelable(order.getState());
    }

    /** The trip as text to share: the crew and the route. */
    public Single<String> requestShareText() {
        return Single.fromCallable(() -> {
            CreatedOrder order = getCurrentOrder();
            if (order == null) {
                throw new IOException("no order to share");
            }
            StringBuilder text = new StringBuilder();
            CrewInfo crew = order.getAssignedCrew();
            // With a crew, the first line is the car's mark, model and number, for example "Mark
            // Model, A123".
            if (crew != null) {
                text.append(crew.getCarMark()).append(' ').append(crew.getCarModel())
                        .append(", ").append(crew.getCarNumber()).append('\n');
            }
            AddressAfterCreating from = order.getDepartureAddress();
            AddressAfterCreating to = order.getDestinationAddress();
            if (from != null) {
                text.append(from.getAddressTitle(AddressAfterCreating.AddressPart.DEPARTURE, ", "));
            }
            if (to != null) {
                // The arrow joins departure and destination; with only a destination, the text
                // starts with the arrow.
                text.append(" \u2192 ").append(to.getAddressTitle(AddressAfterCreating.AddressPart.ARRIVAL, ", "));
            }
            // trim removes the trailing newline left when the order has a crew but no addresses.
            return text.toString().trim();
        });
    }

    /** Sends the changed order and answers once the server took it. */
    public Single<Boolean> saveUpdatedOrder() {
        // Also emits TRUE when there was nothing to send, because updateCurrentOrder then
        // completes without a request.
        return updateCurrentOrder().toSingleDefault(Boolean.TRUE);
    }
}
