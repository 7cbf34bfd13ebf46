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

    private final Gson gson = new Gson();

    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    private final List<CreatedOrder> orders = new ArrayList<>();
    private CreatedOrder activeOrder;
    private UpdatedOrder updatedOrder;
    private OrderPreliminaryInfo preliminaryInfo;
    private UncreatedOrder preliminaryOrder;
    private CrewInfo selectedCrew;
    private CrewInfo pendingCrew;
    private int selectedCrewGroup = -1;
    private String comment;
    private String pendingOrderId;
    private int retryCount;
    private OrderDraft orderCache = new OrderDraft();
    private Object restoredOrder;
    private Object orderForRetry;
    private Object searchInfo;
    private AddressBeforeCreating cachedDestinationAddress;
    private List<Integer> requirementIds = new ArrayList<>();
    private final BehaviorSubject<Boolean> orderChanges = BehaviorSubject.createDefault(Boolean.TRUE);

    // ---- flow state the screens set and read back ----
    private boolean multiOrder;
    private boolean specialFlow;
    private boolean marginAnimationPending;
    private boolean latestMessageRead = true;
    private boolean crewUnavailable;
    private boolean orderCreating;
    private boolean updatingOrder;
    private boolean openedFromOrdersList;
    private boolean refreshing;
    private UncreatedOrder savedUncreatedOrder;
    private final java.util.Set<String> pendingPayments = new java.util.HashSet<>();
    private volatile JsonObject settings = new JsonObject();
    private final Map<String, Boolean> flags = new HashMap<>();

    private OrderFacade() {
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
        this.uncreatedOrder = order != null ? order : new UncreatedOrder();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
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
        return departure != null && departure.withCoordinates();
    }

    public int getSelectedCrewGroup() {
        return selectedCrewGroup;
    }

    public void setSelectedCrewGroup(int crewGroupId) {
        this.selectedCrewGroup = crewGroupId;
    }

    public void clearCrewGroup() {
        this.selectedCrewGroup = -1;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo crew) {
        this.selectedCrew = crew;
    }

    public void clearSelectedCrew() {
        this.selectedCrew = null;
        this.pendingCrew = null;
    }

    public boolean isCrewSelected() {
        return selectedCrew != null;
    }

    public CrewInfo getPendingCrew() {
        return pendingCrew;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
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
        uncreatedOrder = new UncreatedOrder();
        comment = null;
        selectedCrew = null;
        pendingCrew = null;
        cachedDestinationAddress = null;
        preliminaryInfo = null;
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

    public boolean hasPreliminaryInfo() {
        return preliminaryInfo != null;
    }

    public void clearPreliminaryInfo() {
        preliminaryInfo = null;
    }

    public UncreatedOrder getPreliminaryOrder() {
        return preliminaryOrder != null ? preliminaryOrder : uncreatedOrder;
    }

    public boolean isPriceReady() {
        return preliminaryInfo != null && !isRefreshing();
    }

    /** Asks the server for the cost of the order being made, paid with the given card. */
    public Completable calculatePreliminaryCost(String cardId) {
        return calculateCost(uncreatedOrder, cardId);
    }

    public Completable calculatePreliminaryCost(UncreatedOrder order) {
        return calculateCost(order, null);
    }

    private Completable calculateCost(UncreatedOrder order, String cardId) {
        return Completable.fromAction(() -> {
            JsonObject body = gson.toJsonTree(order).getAsJsonObject();
            if (cardId != null) {
                body.addProperty("card_id", cardId);
            }
            if (selectedCrewGroup != -1) {
                body.addProperty("crew_group_id", selectedCrewGroup);
            }
            Response<JsonObject> response = ApiClient.getInstance().calculateCost(authToken(), body);
            JsonObject data = dataOf(response);
            preliminaryOrder = order;
            preliminaryInfo = gson.fromJson(data, OrderPreliminaryInfo.class);
        });
    }

    // ---- created orders ----

    public List<CreatedOrder> getOrders() {
        synchronized (orders) {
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
        String state = order.getState();
        return "finished".equals(state) || "aborted".equals(state) || "cancelled".equals(state);
    }

    public CreatedOrder getActiveOrder() {
        return activeOrder;
    }

    /** The order the screens show: the active one, else the latest created. */
    public CreatedOrder getCurrentOrder() {
        if (activeOrder != null) {
            return activeOrder;
        }
        synchronized (orders) {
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
        if (order != null) {
            putOrder(order);
        }
    }

    /** Makes the stored order with this id the active one; refreshes it from the server when asked. */
    public void setActiveOrder(String orderId, boolean reload, boolean notify) {
        CreatedOrder order = findOrder(orderId);
        this.activeOrder = order;
        this.pendingOrderId = order == null ? orderId : null;
        if (reload && orderId != null) {
            loadOrder(orderId).ignoreElement().onErrorComplete().subscribe();
        }
        if (notify) {
            notifyOrderChanged();
        }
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
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).getOrderId() == orderId) {
                    orders.remove(i);
                }
            }
        }
        if (activeOrder != null && activeOrder.getOrderId() == orderId) {
            activeOrder = null;
        }
        notifyOrderChanged();
    }

    public void clearOrders() {
        synchronized (orders) {
            orders.clear();
        }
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
        resetDraftOrder();
        clearCurrentOrder();
        clearCrewGroup();
    }

    public void resetOrderState() {
        clearOrder();
        retryCount = 0;
        orderForRetry = null;
        restoredOrder = null;
        pendingOrderId = null;
        specialFlow = false;
        multiOrder = false;
    }

    public void clearOrderSession() {
        resetOrderState();
        clearOrders();
        orderCache = new OrderDraft();
    }

    private CreatedOrder findOrder(String orderId) {
        synchronized (orders) {
            for (CreatedOrder order : orders) {
                if (String.valueOf(order.getOrderId()).equals(orderId)) {
                    return order;
                }
            }
        }
        return null;
    }

    private void putOrder(CreatedOrder order) {
        synchronized (orders) {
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
    public Single<CreatedOrder> loadOrder(String orderId) {
        return Single.fromCallable(() -> {
            CreatedOrder order = fetchOrder(orderId);
            putOrder(order);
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
        String id = order != null ? String.valueOf(order.getOrderId()) : pendingOrderId;
        if (id == null) {
            return Single.error(new IOException("no current order"));
        }
        return loadOrder(id);
    }

    public Single<CreatedOrder> loadOrderInfo(String orderId) {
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
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken(), orderId, true, null,
                true, true, true, !isAnonymousOrder(), null, vtmKey(), true, false);
        JsonObject data = dataOf(response);
        CreatedOrder order = gson.fromJson(data, CreatedOrder.class);
        if (order == null) {
            throw new IOException("order " + orderId + " not found");
        }
        return order;
    }

    /** Refreshes every stored order from the server. */
    public void startRefreshing() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        Completable.fromAction(() -> {
            for (CreatedOrder order : getOrders()) {
                putOrder(fetchOrder(String.valueOf(order.getOrderId())));
            }
            if (activeOrder != null) {
                activeOrder = findOrder(String.valueOf(activeOrder.getOrderId()));
            }
        }).doFinally(() -> {
            refreshing = false;
            notifyOrderChanged();
        }).onErrorComplete().subscribe();
    }

    private boolean isRefreshing() {
        return refreshing;
    }

    // ---- chat ----

    /** Sends a chat message to the driver of the active order. */
    public Completable sendChatMessage(String message) {
        CreatedOrder order = getCurrentOrder();
        return sendChatMessage(message, order == null ? null : String.valueOf(order.getOrderId()), vtmKey());
    }

    public Completable sendChatMessage(String message, String orderId, String vtmKey) {
        return Completable.fromAction(() -> {
            if (orderId == null) {
                throw new IllegalStateException("no order to send the message for");
            }
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            body.addProperty("message", message);
            dataOf(ApiClient.getInstance().sendChatMessage(authToken(), vtmKey, body));
            latestMessageRead = true;
        });
    }

    public void setLatestMessageRead(boolean read) {
        this.latestMessageRead = read;
    }

    public void clearChatMessages() {
        latestMessageRead = true;
    }

    /** Offers the client's price for the order in auction mode. */
    public Completable sendAuctionRequest(Object param) {
        return Completable.fromAction(() -> {
            JsonObject body = gson.toJsonTree(param).getAsJsonObject();
            dataOf(ApiClient.getInstance().sendAuctionRequest(authToken(), body));
        });
    }

    public boolean isAuction(CrewType crewType) {
        return crewType != null && crewType.canUseAuctionOrders();
    }

    // ---- routes ----

    /** True when the drawn positions and the order's track are not the same points. */
    public boolean isTrackChanged(List<?> positions, MapGeoPosition[] track) {
        if (positions == null || track == null) {
            return positions != null || track != null;
        }
        if (positions.size() != track.length) {
            return true;
        }
        for (int i = 0; i < track.length; i++) {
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

    public void setSpecialFlow(boolean specialFlow) {
        this.specialFlow = specialFlow;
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
        return auth == null || !auth.isAuthorized();
    }

    // ---- helpers ----

    private static String authToken() {
        return AuthManager.getInstance().getPhone();
    }

    private static String vtmKey() {
        return LocationProvider.getInstance().getVtmKey();
    }

    /** The "data" of a successful answer; an IOException with the server's code otherwise. */
    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    // ---- the order followed and chosen on the lists ----

    /** Makes the stored order the active one; the flags tell whether it may be combined with others. */
    public void selectOrder(long orderId, boolean canBeCombined, boolean partOfCombined) {
        setActiveOrder(String.valueOf(orderId), false, true);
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

    public boolean isOrderActive() {
        return isOrderInProgress();
    }

    public boolean hasUnfinishedOrder() {
        return isOrderInProgress();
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

    public boolean isRestoringOrder() {
        return restoredOrder != null;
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
        savedUncreatedOrder = uncreatedOrder;
        uncreatedOrder = new UncreatedOrder();
    }

    public void restoreUncreatedOrder() {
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
        setFlag("order_editable", editMode);
    }

    public void setOrderEditable(boolean editable) {
        setFlag("order_editable", editable);
    }

    /** An order may be changed while it is being edited and the server allows editing. */
    public boolean isOrderEditable() {
        return flag("order_editable");
    }

    public void setCrewSelected(boolean selected) {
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
        if (order != null && String.valueOf(order.getOrderId()).equals(orderId)) {
            latestMessageRead = true;
        }
    }

    /** The client may cancel while the order is in a state the server lists as cancelable. */
    public boolean canCancelInState(String state) {
        JsonElement states = settings.get("cancelable_states");
        if (state == null || states == null || !states.isJsonArray()) {
            return false;
        }
        for (JsonElement item : states.getAsJsonArray()) {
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
        return flag("chat_available") && getAssignedCrewInfo() != null;
    }

    public boolean isShareTripAllowed() {
        return flag("share_trip_allowed") && isOrderInProgress();
    }

    public boolean isDestinationRequired() {
        return flag("destination_required");
    }

    public boolean isMultiOrderAllowed() {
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
        return app.settings.CrewTypeRepository.getInstance().getCrewTypeById(order.getCrewGroupId());
    }

    // ---- making and creating the order (members joined from the callers of OrderManager2) ----

    private List<AddressBeforeCreating> pendingAddresses = new ArrayList<>();
    private AddressBeforeCreating cachedDepartureAddress;
    private AddressBeforeCreating pendingArrival;
    private Object orderCreateResponse;
    private Object attributes;
    private int currentRating = -1;
    private List<FinishOrderAnswer> goodAnswers = new ArrayList<>();
    private List<FinishOrderAnswer> badAnswers = new ArrayList<>();
    private final List<FinishOrderAnswer> selectedGoodAnswers = new ArrayList<>();
    private final List<FinishOrderAnswer> selectedBadAnswers = new ArrayList<>();
    private final List<Requirement> goodFeedbackRequirements = new ArrayList<>();
    private final List<Requirement> badFeedbackRequirements = new ArrayList<>();

    public void setPendingAddresses(List<AddressBeforeCreating> addresses) {
        pendingAddresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public List<AddressBeforeCreating> getPendingAddresses() {
        return new ArrayList<>(pendingAddresses);
    }

    public void setCachedDepartureAddress(AddressBeforeCreating address) {
        this.cachedDepartureAddress = address;
    }

    public void setCachedDeparture(AddressBeforeCreating address) {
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
            for (int i = 1; i < addresses.size(); i++) {
                AddressBeforeCreating address = addresses.get(i);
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

    /** Sends the order being made to the server; the created order becomes the active one. */
    public void createOrder() {
        if (orderCreating) {
            return;
        }
        orderCreating = true;
        Single.fromCallable(() -> {
            JsonObject body = gson.toJsonTree(uncreatedOrder).getAsJsonObject();
            if (comment != null) {
                body.addProperty("comment", comment);
            }
            if (selectedCrewGroup != -1) {
                body.addProperty("crew_group_id", selectedCrewGroup);
            }
            if (selectedCrew != null) {
                body.add("crew", gson.toJsonTree(selectedCrew));
            }
            JsonObject data = dataOf(ApiClient.getInstance().createOrder(authToken(),
                    java.util.UUID.randomUUID().toString(), body));
            return data.get("order_id").getAsString();
        }).flatMap(this::loadOrder)
                .doFinally(() -> orderCreating = false)
                .subscribeOn(Schedulers.io())
                .subscribe(order -> {
                    activeOrder = order;
                    resetDraftOrder();
                }, error -> orderForRetry = uncreatedOrder);
    }

    // ---- finishing: the rating and the answers the client chose ----

    public int getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(int rating) {
        this.currentRating = rating;
    }

    private List<FinishOrderAnswer> answers(String name) {
        List<FinishOrderAnswer> list = new ArrayList<>();
        JsonElement titles = settings.get(name);
        if (titles != null && titles.isJsonArray()) {
            for (JsonElement title : titles.getAsJsonArray()) {
                list.add(new FinishOrderAnswer(title.getAsString()));
            }
        }
        return list;
    }

    /** The answers offered for a good rating (the operator's list). */
    public List<FinishOrderAnswer> initGoodChoiceItems() {
        goodAnswers = answers("good_answers");
        return goodAnswers;
    }

    public List<FinishOrderAnswer> initBadChoiceItems() {
        badAnswers = answers("bad_answers");
        return badAnswers;
    }

    public List<FinishOrderAnswer> initAllChoiceItems() {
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
        target.clear();
        if (requirements != null) {
            target.addAll(requirements);
        }
    }

    public void updateFeedbackRequirement(Requirement requirement, boolean good) {
        List<Requirement> target = good ? goodFeedbackRequirements : badFeedbackRequirements;
        for (int i = 0; i < target.size(); i++) {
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
     * "cancelable_states", "good_answers", "bad_answers".
     */
    public Completable loadSettings() {
        return Completable.fromAction(() -> {
            JsonObject data = dataOf(ApiClient.getInstance().getOrderSettings(authToken(), vtmKey()));
            settings = data;
        });
    }

    /** A switch: the screens' own value when they set one, else the server's. */
    private boolean flag(String name) {
        Boolean local = flags.get(name);
        if (local != null) {
            return local;
        }
        JsonElement value = settings.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    private int intSetting(String name, int fallback) {
        JsonElement value = settings.get(name);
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

    public boolean hasActivePenalty() {
        return flag("has_active_penalty");
    }

    public boolean hasActiveTrip() {
        return flag("has_active_trip");
    }

    public boolean hasAdditionalOptions() {
        return flag("has_additional_options");
    }

    public boolean hasCancelableOrder() {
        return flag("has_cancelable_order");
    }

    public boolean hasCancellationPenalty() {
        return flag("has_cancellation_penalty");
    }

    public boolean hasChat() {
        return flag("has_chat");
    }

    public boolean hasHistoryAddress() {
        return flag("has_history_address");
    }

    public boolean hasPenalty() {
        return flag("has_penalty");
    }

    public boolean hasPendingAddress() {
        return flag("has_pending_address");
    }

    public boolean hasPendingCardPayment() {
        return flag("has_pending_card_payment");
    }

    public boolean hasPendingOrder() {
        return flag("has_pending_order");
    }

    public boolean hasPreScreen() {
        return flag("has_pre_screen");
    }

    public boolean hasRealDrivers() {
        return flag("has_real_drivers");
    }

    public boolean hasSelectedAddress() {
        return flag("has_selected_address");
    }

    public boolean hasSelectedCrewType() {
        return flag("has_selected_crew_type");
    }

    public boolean hasSuggestedAddresses() {
        return flag("has_suggested_addresses");
    }

    public boolean isActiveOrderEnded() {
        return flag("active_order_ended");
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
        return flag("address_locked");
    }

    public boolean isAddressSet() {
        return flag("address_set");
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
        return flag("auction_started");
    }

    public boolean isAutoSearchAllowed() {
        return flag("auto_search_allowed");
    }

    public boolean isAutoSearchDisabled() {
        return flag("auto_search_disabled");
    }

    public boolean isAutoSearchEnabled() {
        return flag("auto_search_enabled");
    }

    public boolean isAutoSearchPending() {
        return flag("auto_search_pending");
    }

    public boolean isAutoSearching() {
        return flag("auto_searching");
    }

    public boolean isBackToPreScreen() {
        return flag("back_to_pre_screen");
    }

    public boolean isBackToPreScreenAvailable() {
        return flag("back_to_pre_screen_available");
    }

    public boolean isBonusOnly() {
        return flag("bonus_only");
    }

    public boolean isBonusTrip() {
        return flag("bonus_trip");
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
        return flag("cancel_requested");
    }

    public boolean isCancelable() {
        return flag("cancelable");
    }

    public boolean isCashlessPayment() {
        return flag("cashless_payment");
    }

    public boolean isChatEnabled() {
        return flag("chat_enabled");
    }

    public boolean isClassicMode() {
        return flag("classic_mode");
    }

    public boolean isCombined() {
        return flag("combined");
    }

    public boolean isCombinedFlow() {
        return flag("combined_flow");
    }

    public boolean isCombinedOrderMode() {
        return flag("combined_order_mode");
    }

    public boolean isCommentRequiredForLowRating() {
        return flag("comment_required_for_low_rating");
    }

    public boolean isCommentVisible() {
        return flag("comment_visible");
    }

    public boolean isCorporateOrder() {
        return flag("corporate_order");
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
        return flag("crew_on_route");
    }

    public boolean isCrewSearchActive() {
        return flag("crew_search_active");
    }

    public boolean isCrewSelectable() {
        return flag("crew_selectable");
    }

    public boolean isCrewSelectionActive() {
        return flag("crew_selection_active");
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
        return flag("default_estimate_final");
    }

    public boolean isDepartureFixed() {
        return flag("departure_fixed");
    }

    public boolean isDepartureNotConfirmed() {
        return flag("departure_not_confirmed");
    }

    public boolean isDepartureSelectedManually() {
        return flag("departure_selected_manually");
    }

    public boolean isDestinationAllowed() {
        return flag("destination_allowed");
    }

    public boolean isDestinationEnabled() {
        return flag("destination_enabled");
    }

    public boolean isEditable() {
        return flag("editable");
    }

    public boolean isEditingAddresses() {
        return flag("editing_addresses");
    }

    public boolean isEditingEnabled() {
        return flag("editing_enabled");
    }

    public boolean isEntranceEmpty() {
        return flag("entrance_empty");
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
        return flag("hold_success_shown");
    }

    public boolean isInForeground() {
        return flag("in_foreground");
    }

    public boolean isLargeBaseOffset() {
        return flag("large_base_offset");
    }

    public boolean isListMode() {
        return flag("list_mode");
    }

    public boolean isLocationEditing() {
        return flag("location_editing");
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
        return flag("marker_icons_changed");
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
        return flag("new_order");
    }

    public boolean isNonStrictAddressesCheckPassed() {
        return flag("non_strict_addresses_check_passed");
    }

    public boolean isOfferAvailable() {
        return flag("offer_available");
    }

    public boolean isOrderAccepted() {
        return flag("order_accepted");
    }

    public boolean isOrderAddressSet() {
        return flag("order_address_set");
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
        return flag("order_creatable");
    }

    public boolean isOrderDisabled() {
        return flag("order_disabled");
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
        return flag("order_in_queue");
    }

    public boolean isOrderPaymentPending() {
        return flag("order_payment_pending");
    }

    public boolean isOrderReady() {
        return flag("order_ready");
    }

    public boolean isOrderSent() {
        return flag("order_sent");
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
        return flag("payment_required");
    }

    public boolean isPaymentRequiredFlag() {
        return flag("payment_required_flag");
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
        return flag("pin_refresh_required");
    }

    public boolean isPinSelectionEnabled() {
        return flag("pin_selection_enabled");
    }

    public boolean isPlainAmountMode() {
        return flag("plain_amount_mode");
    }

    public boolean isPositionLocked() {
        return flag("position_locked");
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
        return flag("prepaid_order");
    }

    public boolean isPriceLocked() {
        return flag("price_locked");
    }

    public boolean isPriceVisible() {
        return flag("price_visible");
    }

    public boolean isPrizeTripSelected() {
        return flag("prize_trip_selected");
    }

    public boolean isRated() {
        return flag("rated");
    }

    public boolean isReadyForOrder() {
        return flag("ready_for_order");
    }

    public boolean isReadyToOrder() {
        return flag("ready_to_order");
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
        return flag("route_defined");
    }

    public boolean isRouteFixed() {
        return flag("route_fixed");
    }

    public boolean isRouteToSourceEnabled() {
        return flag("route_to_source_enabled");
    }

    public boolean isSavedOrderActive() {
        return flag("saved_order_active");
    }

    public boolean isSelectedCrewMode() {
        return flag("selected_crew_mode");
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
        return flag("spacer_skipped");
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
        return flag("strict_addresses_check_passed");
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
        return flag("need_to_center_on_city");
    }

    public boolean shouldAdjustCamera() {
        return flag("should_adjust_camera");
    }

    public boolean shouldCenterOnDeparture() {
        return flag("should_center_on_departure");
    }

    public boolean shouldFormatBalance() {
        return flag("should_format_balance");
    }

    public boolean shouldRecreateScreen() {
        return flag("should_recreate_screen");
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
        setFlag("delivery_flow", value);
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

    public void setSyncRequired(boolean value) {
        setFlag("sync_required", value);
    }

    public boolean hasNextStep() {
        return flag("has_next_step");
    }

    public boolean isCameraUpdateRequired() {
        return flag("camera_update_required");
    }

    public boolean isCardPayment() {
        return flag("card_payment");
    }

    public boolean isCashPayment() {
        return flag("cash_payment");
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
        return flag("cost_pending");
    }

    public boolean isCrewFlow() {
        return flag("crew_flow");
    }

    public boolean isDeliveryFlow() {
        return flag("delivery_flow");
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
}
