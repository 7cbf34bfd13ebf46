/*
 * Sends single and bundled special-transport order requests to the server and turns the replies
 * into return values or exceptions. Private builders read shared singletons such as
 * JaldaToOrderManager, CrewTypeRepository, RequirementsManager and OrderFacade to make the JSON
 * bodies, and the creation bodies also get requirement attribute values. Each public call sends
 * its body through ApiClient, using the phone value from AuthManager as the auth token, then reads
 * the numeric "code" of the reply. Most calls raise UnauthorizedException for code 187, and most
 * successful replies are mapped with a Gson that skips final, transient and static fields.
 * fetchOrders passes the received order states through a fixed chain of filters, and these filters
 * also clear local data for finished orders and release blocked ids.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.Analytics;
import api.ApiClient;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import connectivity.ConnectivityMonitor;
import app.settings.CrewTypeRepository;
import errors.ProviderError;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.polls.PollsRepository;
import storage.BlockedOrdersStorage;
import app.geo.FeatureFlags;
import requirements.RequirementsManager;
import app.melmeza.JaldaToOrderManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderErrorMapper;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.SetCrewErrorMapper;
import com.zenrenix.taxophone.provider.order_provider.internal.TimeUtils;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.ResponseBase;
import com.zenrenix.taxophone.provider.special_transport_provider.models.SetCrewRequestForBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.utils.DateUtils;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;

import retrofit2.Response;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

/**
 * Holds no fields. Every call reads its state from the singletons it uses, so any instance behaves
 * like any other.
 */
public class JaldaToManager {

    /**
     * Returns the requirements that RequirementsManager holds for the current crew type, with both
     * flags false. buildCreateOrderParams sends them as attribute_values. The list is raw, so its
     * element type is whatever the manager returns.
     */
    public static List getCurrentCrewCars() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        RequirementsManager requirementsManager = RequirementsManager.getInstance();
        return requirementsManager.getRequirementsFor(crewType, false, false);
    }

    /**
     * Adds the selected work type's requirements to a bundle request under "requirements". The
     * element is cast to JsonObject, so it must be an object. A null element gives null, and the
     * key is left out when the built array is null.
     */
    private JsonObject addRequirements(@Nullable JsonElement data) {
        if (data != null) {
            JsonObject dataObject = (JsonObject) data;
            // This is null when no work type is selected, and the null list is still passed on to
            // the builder.
            List requirements = getRequirements();
            JsonArray requirementsArray = toRequirementsArray(requirements);
            if (requirementsArray != null) {
                dataObject.add("requirements", requirementsArray);
            }

            return dataObject;
        }

        return null;
    }

    /**
     * Works like addRequirements, but the caller chooses the requirements, the key, the blocked
     * list and the two ignore flags, and all of them go to OrderManager.buildAttributeValues. It
     * returns the same object it was given (now cast), or null for null input.
     */
    public static JsonObject addAttributeValues(@Nullable JsonElement data, List requirements, String key, @Nullable List blockedRequirements, boolean ignoreCarColorIn, boolean ignoreCurbsidePreferencesIn) {
        if (data != null) {
            JsonObject dataObject = (JsonObject) data;
            JsonArray requirementsArray = OrderManager.buildAttributeValues(requirements, blockedRequirements, ignoreCarColorIn, ignoreCurbsidePreferencesIn);
            if (requirementsArray != null) {
                dataObject.add(key, requirementsArray);
            }

            return dataObject;
        }

        return null;
    }

    /**
     * Builds the array with no blocked requirements and with neither ignore flag set.
     */
    private JsonArray toRequirementsArray(List requirements) {

        return OrderManager.buildAttributeValues(requirements, null, false, false);
    }

    /**
     * A null-safe match on the exact lowercase state "finished", so "Finished" does not match.
     */
    private boolean isFinishedState(String state) {
        return state != null && state.equals("finished");
    }

    /**
     * Runs the cancel request for the current order. It is called from the Completable made by
     * createCancelTask, so an IOException here reaches the subscriber as an error.
     */
    private void cancelOrder(
            @NonNull JaldaToOrder2 uncreatedOrder
    ) throws IOException {
        sendCancelRequest(uncreatedOrder);
    }

    /**
     * Sends the same request as cancelOrder, but is reached through createCancelOrderTask and
     * deleteOrder for an order the caller passes.
     */
    private void cancelOrderTask(@NonNull JaldaToOrder2 order) throws IOException {
        sendCancelRequest(order);
    }

    /**
     * Builds the body for confirmBundle from the stored bundle id. An id of zero or below gives
     * null, which confirmBundle turns into an IllegalStateException.
     */
    @Nullable
    private JsonObject buildBundleIdRequest() {
        long id = JaldaToOrderManager.getInstance().getOrderBundleId();

        if (id <= 0) return null;

        JsonObject req = new JsonObject();
        req.addProperty("order_bundle_id", id);

        return req;
    }

    /**
     * Builds the cancel body, which always has order_id and at most one reason field. A positive
     * reason id wins. Otherwise a non-empty custom text goes in as client_comment, and with
     * neither, or with no reason object, only order_id is sent. Example: reason id 3 with the text
     * "late" gives order_id plus order_cancel_reason_id 3, and the text is dropped.
     */
    @Nullable
    private JsonObject buildCancelOrderRequest(@NonNull JaldaToOrder2 order) {
        JsonObject canselRequest;

        try {
            canselRequest = new JsonObject();

            OrderCancelReason orderCancelReason = order.getCancelReason();

            canselRequest.addProperty("order_id", order.getOrderId());

            final int MIN_ID = 0;

            if (orderCancelReason == null) {
                return canselRequest;
            }

            // MIN_ID is 0, so a reason id of 0 or below falls through to the custom text.
            if (orderCancelReason.getId() > MIN_ID) {
                canselRequest.addProperty("order_cancel_reason_id", orderCancelReason.getId());
            }
            else if (!TextUtils.isEmpty(orderCancelReason.getCustomReason())) {
                canselRequest.addProperty("client_comment", orderCancelReason.getCustomReason());
            }
        }
        catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            canselRequest = null;
        }

        return canselRequest;
    }

    /**
     * Builds {"order_id": id} for connectToDriver and completeOrder. A null result here makes
     * those callers throw IOException.
     */
    @Nullable
    private JsonObject buildOrderIdRequest(long orderId) {
        JsonObject request;

        try {
            request = new JsonObject();
            request.addProperty("order_id", orderId);
        }
        catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            request = null;
        }

        return request;
    }

    /**
     * Builds the bundle creation body. The request model is turned into text with a default Gson
     * and parsed back into a tree, so that the requirements array can be added. A parse failure is
     * logged and gives null, which createOrderBundle turns into an IllegalStateException.
     */
    @Nullable
    private JsonObject buildCreateBundleParams(@NonNull UncreatedOrder order, CarsForOrderBundle cars, @NonNull ClientInfo client) {
        CreateOrderBundleRequest fullRequest = new CreateOrderBundleRequest(order, cars, client);
        String fullRequestJson = new Gson().toJson(fullRequest);

        try {
            JsonElement data = JsonParser.parseString(fullRequestJson);

            if (data != null) {
                return addRequirements(data);
            }
        }
        catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Builds the order creation body, in this order: store the draft duration for the current crew
     * type id (0 when there is none), check the address list, build the request model, drop some
     * per-address fields, then append attribute values for the current crew type. A null return
     * makes createOrder throw IllegalStateException.
     */
    @Nullable
    private JsonObject buildCreateOrderParams(@NonNull JaldaToOrderParams uncreatedOrder){
        CrewType currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        int crewTypeId = currentCrewType != null ? currentCrewType.getCrewTypeId() : 0;
        JaldaToOrderManager.getInstance().setDraftDuration(crewTypeId);

        ensureAddress(uncreatedOrder);

        JaldaToOrderRequest fullRequest = new JaldaToOrderRequest(uncreatedOrder);
        fullRequest.setNeedCustomValidate(JaldaToOrderManager.getInstance().isDraftEnabled());
        fullRequest.setCrewGroup(crewTypeId);
        // A non-zero crew count puts three values into the request: the count goes into crew id,
        // getServerId() into car id and getPassengerCount() into driver id. With a count of 0,
        // none of the three is set.
        if (uncreatedOrder.getCrewCount() != 0) {
            fullRequest.setCrewId(uncreatedOrder.getCrewCount());
            fullRequest.setCarId(uncreatedOrder.getServerId());
            fullRequest.setDriverId(uncreatedOrder.getPassengerCount());
        }
        String fullRequestJson = new Gson().toJson(fullRequest);

        try {
            JsonElement data = JsonParser.parseString(fullRequestJson);
            // Removes stop_duration and tmEntrance from each address before the attributes are
            // appended.
            data = stripAddressFields(data);

            if (data != null) {
                // There is no blocked list and both ignore flags are false, so every current crew
                // requirement is passed to the builder.
                return addAttributeValues(data, getCurrentCrewCars(), "attribute_values", null, false, false);
            }
        }
        catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Builds {"order_id": ...} from the order's getOrderId(). cancelCreatedOrder and rejectOrder
     * use it.
     */
    private JsonObject buildCreatedOrderRequest(@NonNull JaldaToOrder2 order) {
        JsonObject req;

        try {
            req = new JsonObject();
            req.addProperty("order_id", order.getOrderId());
        }
        catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            req = null;
        }

        return req;
    }

    /**
     * Builds the same body, keyed by the special order's getId(). cancelSpecialOrder and
     * completeSpecialOrder use it.
     */
    @Nullable
    private JsonObject buildSpecialOrderRequest(JaldaToOrder order) {
        JsonObject req;

        try {
            req = new JsonObject();
            req.addProperty("order_id", order.getId());
        }
        catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            req = null;
        }

        return req;
    }

    /**
     * Decides whether buildCrewInfoRequest may set the crew group. No cached list, a null type
     * list, an empty list or exactly one type all give true. With two or more types, the result is
     * false only when the first type is hidden, and true otherwise.
     */
    private boolean isCrewTypeSelectionHidden() {
        ListCrewTypes rawList = CrewTypeRepository.getInstance().getRawCache();
        if (rawList != null) {
            List<CrewType> types = rawList.getCrewTypes();

            if (types != null && types.isEmpty() || types != null && types.size() == 1)
                return true;
            else if (types != null) {
                CrewType crewType = types.get(0);
                if (crewType != null && crewType.isHidden())
                    return false;
            }
        }
        return true;
    }

    /**
     * True only when the state is "finished" and TimeUtils accepts the finish time as a valid
     * date. A null response gives false.
     */
    private boolean isFinishedOrder(CreatedBundleStateResponse stateResponse) {
        boolean isFinished = false;

        if (stateResponse != null) {
            String finishedTime = stateResponse.getFinishTime();

            if (isFinishedState(stateResponse.getState()) && TimeUtils.isValidDate(finishedTime)) {
                isFinished = true;
            }
        }

        return isFinished;
    }

    /**
     * Drops states whose state text is exactly "aborted"; null entries and null states stay. Like
     * the other filters, it edits the given list and returns that same list.
     */
    private List<CreatedBundleStateResponse> removeAbortedStates(@NonNull List<CreatedBundleStateResponse> states) {
        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (state != null) {
                if (state.getState() != null && state.getState().equals("aborted")) {
                    iterator.remove();
                }
            }
        }

        return states;
    }

    /**
     * Keeps only the states for the current vtm key, and returns the list untouched when there is
     * no current key. A state with no key is first given the current key, so it is kept and
     * carries that key afterwards. A state with a different non-empty key is removed.
     */
    private List<CreatedBundleStateResponse> filterByVtmKey(@NonNull List<CreatedBundleStateResponse> states) {
        String vtmKey = LocationProvider.getInstance().getVtmKey();

        if (TextUtils.isEmpty(vtmKey)) {
            return states;
        }

        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (TextUtils.isEmpty(state.getVtmKey())) {
                state.setVtmKey(vtmKey);
            }

            if (!vtmKey.equals(state.getVtmKey())) {
                iterator.remove();
            }
        }

        return states;
    }

    /**
     * Removes states whose order id, written as a decimal string, is among the bundle keys in
     * JaldaToOrderManager. With no keys, or a null set, the list stays as it is. Example: the keys
     * {"42"} remove the state for order 42.
     */
    private List<CreatedBundleStateResponse> removeIgnoredOrders(@NonNull List<CreatedBundleStateResponse> states) {
        Set<String> ignoredOrders = JaldaToOrderManager.getInstance().getBundleKeys();

        if (ignoredOrders == null || ignoredOrders.isEmpty()) {
            return states;
        }

        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (state != null) {
                if (ignoredOrders.contains(String.valueOf(state.getOrderId()))) {
                    iterator.remove();
                }
            }
        }

        return states;
    }

    /**
     * Each state that reports itself finished has its local data cleared through clearOrderState
     * before it leaves the list.
     */
    private List<CreatedBundleStateResponse> removeFinishedOrders(@NonNull List<CreatedBundleStateResponse> states) {
        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (state.isFinished()) {
                clearOrderState(state);
                iterator.remove();
            }
        }

        return states;
    }

    /**
     * In taxophone mode every state is kept. Otherwise only the states that report themselves as
     * taxophone orders remain. The flag is read again for each element.
     */
    private List<CreatedBundleStateResponse> removeNonTaxophoneOrders(@NonNull List<CreatedBundleStateResponse> states) {
        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (!FeatureFlags.isTaxophoneMode() && !state.isTaxophoneOrder()) {
                iterator.remove();
            }
        }

        return states;
    }

    /**
     * Removes a state that has a finish time but fails isFinishedOrder, because its state is not
     * "finished" or its date is invalid, after clearing its local data. States with an empty
     * finish time are kept, whatever their state.
     */
    private List<CreatedBundleStateResponse> removeInvalidFinished(@NonNull List<CreatedBundleStateResponse> states) {
        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (!TextUtils.isEmpty(state.getFinishTime()) && !isFinishedOrder(state)) {
                clearOrderState(state);
                iterator.remove();
            }
        }

        return states;
    }

    private List<CreatedBundleStateResponse> removeBlockedOrders(@NonNull List<CreatedBundleStateResponse> states) {
        // The ids from BlockedOrdersStorage are copied into a new set before syncOrderStates
        // changes the storage. Ids released during this call therefore still remove their orders
        // from the returned list.
        Set<String> blockedOrdersId = new HashSet<>(BlockedOrdersStorage.getBlockedOrderIds());
        syncOrderStates(states, blockedOrdersId);
        ListIterator<CreatedBundleStateResponse> iterator = states.listIterator();

        while (iterator.hasNext()) {
            CreatedBundleStateResponse state = iterator.next();

            if (blockedOrdersId.contains(String.valueOf(state.getOrderId()))) {
                iterator.remove();
            }
        }

        return states;
    }

    /**
     * Removes stop_duration and tmEntrance from every object in the addresses array and leaves
     * other elements and fields as they are. A missing or empty array leaves the data as is. The
     * array is changed in place, so adding it again under the same key only puts back the same
     * array.
     */
    private JsonElement stripAddressFields(@NonNull JsonElement data) {

        if (data != null) {
            JsonObject dataObject = data.getAsJsonObject();
            JsonArray addresses = dataObject.getAsJsonArray("addresses");
            if (addresses != null && addresses.isJsonArray() && !addresses.isJsonNull() && !addresses.isEmpty()) {
                int addressesSize = addresses.size();

                for (int i = 0; i < addressesSize; ++i) {
                    JsonElement addr = addresses.get(i);
                    if (addr == null || addr.isJsonNull() || !addr.isJsonObject()) continue;
                    JsonObject innerObj = addr.getAsJsonObject();
                    if (innerObj == null || !innerObj.isJsonObject()) continue;

                    if (innerObj.has("stop_duration"))
                        innerObj.remove("stop_duration");

                    if (innerObj.has("tmEntrance"))
                        innerObj.remove("tmEntrance");

                }

                dataObject.add("addresses", addresses);
            }
        }

        return data;
    }

    // Bundles are always allowed; the taxophone mode flag is only queried.
    private boolean isBundleAllowed() {
        FeatureFlags.isTaxophoneMode();
        return true;
    }

    /**
     * Stores the time of the last crew key point, in epoch milliseconds, as JaldaToOrderManager's
     * timestamp. A key point whose time cannot be read stores 0. Missing tracks, an empty point
     * list or a null last point leave the timestamp unchanged, and the same state is returned.
     */
    private CreatedBundleStateResponse saveLastKeyPointTime(@NonNull CreatedBundleStateResponse state) {
        CrewTracksResponse tracks = state.getCrewTracks();

        if (tracks == null) {
            return state;
        }

        List<KeyPoint> points = tracks.getCrewKeyPoints();

        if (points == null || points.isEmpty()) {
            return state;
        }

        // Only the last point counts: with three points, the third point's time is stored.
        KeyPoint point = points.get(points.size() - 1);

        if (point == null) {
            return state;
        }

        Date time = point.getTimeInDateFormat();
        JaldaToOrderManager.getInstance().setTimestamp(time != null ? time.getTime() : 0L);
        return state;
    }

    private void sendCancelRequest(@NonNull JaldaToOrder2 uncreatedOrder) throws IOException {
        // The phone value from AuthManager is sent as the auth token. A missing token or body
        // fails before any network call.
        String authToken = AuthManager.getInstance().getPhone();

        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject cancelRequest = buildCancelOrderRequest(uncreatedOrder);

        if (cancelRequest == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        // Code 0 returns. Code 187 raises UnauthorizedException, 169 raises CancelOrderException,
        // and any other code raises an IOException. A null reply is logged and ends at the final
        // IOException, and so do the read errors caught below.
        Response<JsonObject> response = ApiClient.getInstance().cancelOrder(authToken, cancelRequest);

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, response или response.body null");
        }
        else {
            JsonObject data = response.body();

            try {
                int code = data.get("code").getAsInt();

                if (code == 187) {
                    throw new AuthErrors.UnauthorizedException();
                }
                else if (code == 169) {
                    throw new CancelOrderException();
                }
                else if (code != 0) {
                    throw new IOException("order not canceled!!!");
                }
                return;
            }
            catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request param error");
    }

    /**
     * When the params hold no addresses, this adds an AddressBeforeCreating through OrderFacade,
     * built from an empty SuggestedAddress with the source "map". A null params object or a
     * non-empty address list does nothing.
     */
    private void ensureAddress(@NonNull JaldaToOrderParams uncreatedOrder) {
        if (uncreatedOrder == null) {
            return;
        }

        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses2();

        if (addresses != null && !addresses.isEmpty()) {
            return;
        }

        SuggestedAddress fake = new SuggestedAddress("");
        AddressBeforeCreating fakeTestStab = new AddressBeforeCreating(fake, "map");
        OrderFacade.getInstance().addAddress(fakeTestStab);
    }

    /**
     * Releases blocked order ids in two passes. First, each blocked order in the reply whose state
     * is "finished" is unblocked, handed to setPaymentClient and removed from the created orders.
     * Second, each blocked id that is not in the reply at all is unblocked and handed to
     * setPaymentClient. Example: with 5 and 9 blocked and a reply holding 5 finished and 7 active,
     * 5 and 9 are released and 7 is left alone.
     */
    private void syncOrderStates(List<CreatedBundleStateResponse> orders, Set<String> blockedOrderIds) {
        for (CreatedBundleStateResponse order : orders) {
            String id = String.valueOf(order.getOrderId());
            if (!blockedOrderIds.contains(id)) continue;
            String state = order.getState();
            if (!"finished".equals(state)) continue;
            // Long.valueOf turns the stored string id back into a number for the storage call.
            BlockedOrdersStorage.removeBlockedOrder(Long.valueOf(id));
            PaymentManager.getInstance().setPaymentClient(id);
            OrderFacade.getInstance().removeCreatedOrder(order.getOrderId());
        }
        // Collects every id in the reply, so that blocked ids the server no longer returns can be
        // found.
        List<String> everyId = new ArrayList<>();
        for (CreatedBundleStateResponse order : orders) {
            everyId.add(String.valueOf(order.getOrderId()));
        }
        for (String blockedId : blockedOrderIds) {
            if (everyId.contains(blockedId)) continue;
            BlockedOrdersStorage.removeBlockedOrder(Long.valueOf(blockedId));
            PaymentManager.getInstance().setPaymentClient(blockedId);
        }
    }

    /**
     * Clears the device data for one order that fetchOrders drops as finished. It resets the
     * analytics counters and campaigns, clears the facade's cached order, and runs
     * PaymentManager's per-order save and clear calls. It also updates facade fields under the
     * current vtm key, and its last step removes the stored order state.
     */
    private void clearOrderState(CreatedBundleStateResponse order) {
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        Analytics.getInstance().resetUserCounters();
        Analytics.getInstance().initCampaigns();
        OrderFacade.getInstance().clearOrderCache(order.getOrderId());
        PaymentManager.getInstance().saveCardWithTimeout(order.getOrderId());
        PaymentManager.getInstance().saveCardWithTime(order.getOrderId());
        PaymentManager.getInstance().saveCardWithId(order.getOrderId());
        PaymentManager.getInstance().saveDeviceIdentifier(String.valueOf(order.getOrderId()));
        PaymentManager.getInstance().saveOrderCode(String.valueOf(order.getOrderId()));
        OrderFacade.getInstance().removeCreatedOrder(order.getOrderId());
        OrderFacade.getInstance().updateOrderVtmKey(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().clearOrderVtmKey(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderClient(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderPhone(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderCrew(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderDriver(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderCar(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderDeparture(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderDestination(order.getOrderId(), vtmKey);
        OrderFacade.getInstance().updateOrderComment(String.valueOf(order.getOrderId()), vtmKey);
        OrderFacade.getInstance().updateOrderTimezone(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().saveNoteIfPresent(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().clearOrderData(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().saveRefillId(order.getOrderId());
        PaymentManager.getInstance().saveBonusId(order.getOrderId());
        PaymentManager.getInstance().setPaymentClient(String.valueOf(order.getOrderId()));
        OrderFacade.getInstance().removeOrderState(String.valueOf(order.getOrderId()));
    }

    /**
     * Builds the address list for the crew info request. With a current order, only its first
     * address is used, and a null or empty list gives one empty AddressAfterCreating instead. With
     * no current order, every non-null address of OrderFacade's uncreated order is converted with
     * the flag true. Example: a current order with three addresses gives a list of one.
     */
    private List<AddressAfterCreating> buildAddressList() {
        List<AddressAfterCreating> addressList = new ArrayList<>();
        JaldaToOrder2 uncreatedOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (uncreatedOrder != null) {
            List<AddressAfterCreating> orderAddresses = uncreatedOrder.getAddresses();

            if (orderAddresses != null && orderAddresses.size() > 1) {
                orderAddresses = orderAddresses.subList(0, 1);
            }

            if (orderAddresses == null) {
                // The new empty list only lets the loop below run over nothing, because the empty
                // address is already in the result.
                orderAddresses = new ArrayList<>(1);
                addressList.add(new AddressAfterCreating());

            }
            else if (orderAddresses.isEmpty()) {
                addressList.add(new AddressAfterCreating());
            }

            for (AddressAfterCreating address : orderAddresses) {
                if (address == null) continue;
                addressList.add(address);
            }
        }
        else {
            List<AddressBeforeCreating> orderAddresses = OrderFacade.getInstance().getUncreatedOrder().getAddresses();

            if (orderAddresses == null) {
                orderAddresses = new ArrayList<>(1);
                orderAddresses.add(new AddressBeforeCreating());

            }
            else if (orderAddresses.isEmpty()) {
                orderAddresses.add(new AddressBeforeCreating());
            }

            for (AddressBeforeCreating address : orderAddresses) {
                if (address == null) continue;
                addressList.add(new AddressAfterCreating(address, true));
            }
        }
        return addressList;
    }

    /**
     * Makes an eight-digit day string for the orders request: a four-digit year, then a two-digit
     * month and a two-digit day, using US formatting. A null date gives null.
     */
    private String formatDate(Date date) {
        return date != null ? new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) : null;
    }

    /**
     * Builds the crew info body. The order fields come from the draft order and are set only when
     * a draft exists. crewGroupId is set only for a real, non-fake crew type, and only when
     * withCrew is true and isCrewTypeSelectionHidden allows it. The model is serialised and parsed
     * into a tree, and then attribute values are appended.
     */
    private JsonObject buildCrewInfoRequest(boolean withCrew) {
        RequirementsManager requirementsManager = RequirementsManager.getInstance();
        JaldaToOrderParams uncreatedOrder = JaldaToOrderManager.getInstance().getDraftOrder();
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        AvailableCrewInfoRequest infoRequest = new AvailableCrewInfoRequest();

        if (uncreatedOrder != null) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            if (clientInfo != null) {
                infoRequest.clientId = clientInfo.getId();
            }
            infoRequest.addresses = buildAddressList();
            // Times use yyyyMMddHHmmss in the device's default time zone.
            infoRequest.sourceTime = dateFormat.format(uncreatedOrder.getSourceTime());
            infoRequest.sourceTimeIsNow = uncreatedOrder.isSourceTimeIsNow();
            infoRequest.comment = uncreatedOrder.getComment();
            // Hours become minutes, so a 3-hour duration sends 180.
            infoRequest.durationMinutes = uncreatedOrder.getDurationHours() * 60;
        }


        if (crewType != null && !(crewType instanceof FakeCrewType) && withCrew) {
            if (isCrewTypeSelectionHidden())
                infoRequest.crewGroupId = crewType.getCrewTypeId();
        }

        // excludeFieldsWithModifiers replaces Gson's default exclusion of transient and static
        // fields, so final fields are also left out of the JSON.
        Gson builder = new GsonBuilder()
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC
                ).create();

        JsonObject requestObj = JsonParser.parseString(builder.toJson(infoRequest)).getAsJsonObject();

        if (crewType != null && !(crewType instanceof FakeCrewType)) {
            List requirements = requirementsManager.getRequirementsFor(crewType, false, false);

            // When the crew type has no requirements, its default requirements are used instead.
            if (requirements == null || requirements.isEmpty()) {
                requirements = requirementsManager.getDefaultRequirements(crewType);
            }

            requestObj = OrderManager.appendAttributes(requestObj, requirements, "attribute_values", null, false, false);
        }

        return requestObj;
    }

    @Nullable
    private JsonObject buildOrderIdRequestById(long orderId) {
        JsonObject req;

        try {
            req = new JsonObject();
            req.addProperty("order_id", orderId);
        }
        catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
            req = null;
        }

        return req;
    }

    /**
     * Returns the requirements of the work type selected in JaldaToOrderManager, or null when none
     * is selected.
     */
    private List getRequirements() {
        WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();

        if (workType == null) return null;

        return workType.getRequirements();
    }



    /**
     * Reads the state of one order. A missing id throws IOException "-1001", and a failed or empty
     * reply throws "-1000", before any code is read. On code 0, the need_pass_polls flag goes to
     * PollsRepository, then the data is mapped and its last key point time is saved. Code 187
     * raises UnauthorizedException, provider codes raise ProviderError, and other codes raise an
     * IOException that carries the code.
     */
    public CreatedBundleStateResponse fetchOrderState(String orderId, boolean isTaxophoneOrder, boolean fetchOfferPrice, boolean withCrew) throws IOException {
        if (orderId == null || orderId.isEmpty()) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException(String.valueOf(-1001));
        }

        // The order tag is sent only when an offer price is wanted; otherwise the tag is null.
        String tag = fetchOfferPrice ? JaldaToOrderManager.getInstance().getOrderTag() : null;
        String authToken = AuthManager.getInstance().getPhone();
        boolean isAuthRequest = !OrderFacade.getInstance().isAnonymousOrder();
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        // The timing covers only the network call, so a call that takes 350 ms stores 350 in
        // JaldaToOrderManager.
        long startTimestamp = System.currentTimeMillis();
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken, orderId, isTaxophoneOrder, tag, false, true, withCrew, isAuthRequest, null, vtmKey, false, PollsRepository.getInstance().isAvailable());
        long endTimestamp = System.currentTimeMillis();
        JaldaToOrderManager.getInstance().setRequestDuration((endTimestamp - startTimestamp));

        if (response == null || !response.isSuccessful() || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException(String.valueOf(-1000));
        }

        // This runs after every successful, non-empty reply, whatever its code.
        ConnectivityMonitor.getInstance().scheduleActivate();
        JsonObject responseObj = response.body();
        int code = responseObj.get("code").getAsInt();

        if (code == 0) {
            JsonObject data = responseObj.get("data").getAsJsonObject();

            Gson builder = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create();

            boolean isNeedPassPolls;
            JsonElement jsonElement = responseObj.get("data").getAsJsonObject().get("need_pass_polls");
            if (jsonElement == null) {
                // A missing need_pass_polls flag counts as false.
                isNeedPassPolls = false;
            } else {
                isNeedPassPolls = jsonElement.getAsBoolean();
            }
            PollsRepository.getInstance().setPollsLoading(isNeedPassPolls);

            CreatedBundleStateResponse state = builder.fromJson(data, CreatedBundleStateResponse.class);
            state = saveLastKeyPointTime(state);
            return state;
        }
        else {
            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else {
                ErrorLogger.getInstance().logError(OrderErrorMapper.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));

                if (ProviderError.isProviderErrorCode(code)) {
                    throw new ProviderError();
                }
                else {
                    throw new IOException(String.valueOf(code));
                }
            }
        }
    }

    /**
     * A simpler state read: no tag, no vtm key, no polls flag, and a plain mapping to
     * OrderForStateResponse. The guard throws only when an id is given and the phone value is
     * null, so an empty or null id still goes on to the request.
     */
    public OrderForStateResponse fetchOrderInfo(String orderId) throws IOException {
        if (!TextUtils.isEmpty(orderId) && AuthManager.getInstance().getPhone() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        String authToken = AuthManager.getInstance().getPhone();
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(authToken, orderId, false, null, false, false, false, false, null, null, false, false);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException();
        }

        ConnectivityMonitor.getInstance().scheduleActivate();
        JsonObject responseObj = response.body();
        int code = responseObj.get("code").getAsInt();

        if (code == 0) {
            JsonObject data = responseObj.get("data").getAsJsonObject();

            Gson builder = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create();

            return builder.fromJson(data, OrderForStateResponse.class);
        }
        else {
            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else {
                ErrorLogger.getInstance().logError(OrderErrorMapper.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
                throw new IOException(String.valueOf(code));
            }
        }
    }

    /**
     * Reads the crews for one order. An id of zero or below, or no phone value, skips the request
     * and ends at the IOException. Code 0 maps data.crews_info to a list, and 187 raises
     * UnauthorizedException. Other codes and read errors also end at the IOException.
     */
    public List<CrewInfo> fetchCrewsForOrder(long orderId) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        JsonObject request = null;

        if (orderId > 0) {
            request = buildOrderIdRequestById(orderId);
        }

        Response<JsonObject> response = null;

        if (authToken != null && request != null) {
            response = ApiClient.getInstance().getCrewsInfo(authToken, request);
        }

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseObj = response.body();

                if (responseObj == null) throw new IOException();

                int code = responseObj.get("code").getAsInt();

                if (code == 0) {
                    JsonObject data = responseObj.get("data").getAsJsonObject();
                    JsonArray crews = data.get("crews_info").getAsJsonArray();
                    Gson builder = new GsonBuilder()
                            .excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC
                            ).create();

                    Type type = new TypeToken<ArrayList<CrewInfo>>() {
                    }.getType();
                    return builder.fromJson(crews, type);
                }
                else if (code == 187) {
                    throw new AuthErrors.UnauthorizedException();
                }
            }
            catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Reads the crews that could take the current draft. Unlike fetchCrewsForOrder, the request is
     * sent even when the phone value is null. The provider-code test runs before the test for 109,
     * which raises AuthNotFoundException with that code. Any other non-zero code ends at the plain
     * IOException.
     */
    public List<CrewInfo> fetchAvailableCrews(boolean withCrew) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        JsonObject request = buildCrewInfoRequest(withCrew);
        Response<JsonObject> response = ApiClient.getInstance().getCrewsInfo(authToken, request);

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        try {
            JsonObject responseObj = response.body();

            if (responseObj == null) throw new IOException();

            int code = responseObj.get("code").getAsInt();

            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else if (code == 0) {
                JsonObject data = responseObj.get("data").getAsJsonObject();
                JsonArray crews = data.get("crews_info").getAsJsonArray();
                Gson builder = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                Type type = new TypeToken<ArrayList<CrewInfo>>() {
                }.getType();
                return builder.fromJson(crews, type);
            }
            else if (ProviderError.isProviderErrorCode(code)) {
                throw new ProviderError();
            }
            else if (code == 109) {
                throw new AuthErrors.AuthNotFoundException(code);
            }
        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /** A request that could not reach the server. */
    private interface ApiCall {
        /**
         * Lets a Retrofit call that declares IOException be written as a lambda and passed to
         * orNull.
         */
        Response<JsonObject> run() throws IOException;
    }

    /** A request that failed on the network answers as no reply (null), which the callers handle. */
    private static Response<JsonObject> orNull(ApiCall call) {
        try {
            return call.run();
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends an order update, and returns a result unless the inputs are missing or the code is
     * 187. A null reply, or a read error, gives code ATTR_ERROR with an empty message. Code 0
     * gives a result with only the code set. Any other code also copies message, incorrect_field
     * and can_create_order from data, each when it is present.
     */
    public UpdatedOrder.UpdateResult updateOrder(JsonObject request) {
        if (request == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String authToken = AuthManager.getInstance().getPhone();

        // Both checks throw IllegalStateException before any request is sent, while the cancel
        // calls throw IOException for the same kind of missing input.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = orNull(() -> ApiClient.getInstance().updateOrder(authToken, request));

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderManager.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
            UpdatedOrder.UpdateResult emptyResponseError = new UpdatedOrder.UpdateResult();
            emptyResponseError.code = UpdatedOrder.ATTR_ERROR;
            emptyResponseError.message = "";
            return emptyResponseError;
        }
        JsonObject responseObj = response.body();

        try {
            int code = responseObj.get("code").getAsInt();
            UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
            result.code = code;

            if (code == 0) {
                return result;
            }
            else if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else {
                JsonElement data = responseObj.get("data");

                if (data != null && data.isJsonObject()) {
                    JsonElement message = data.getAsJsonObject().get("message");
                    JsonElement field = data.getAsJsonObject().get("incorrect_field");
                    JsonElement canCreateOrder = data.getAsJsonObject().get("can_create_order");

                    if (message != null) {
                        result.message = message.getAsString();
                    }

                    if (field != null) {
                        result.incorrectField = field.getAsString();
                    }

                    if (canCreateOrder != null) {
                        result.canCreateOrder = canCreateOrder.getAsBoolean();
                    }
                }
            }

            return result;
        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        ErrorLogger.getInstance().logError(OrderManager.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
        UpdatedOrder.UpdateResult fatalError = new UpdatedOrder.UpdateResult();
        fatalError.code = UpdatedOrder.ATTR_ERROR;
        fatalError.message = "";
        return fatalError;
    }

    /**
     * Cancels the order that JaldaToOrderManager holds as current. With no current order, it
     * returns a Completable that completes at once and sends nothing. The order is read now, but
     * the request runs only when the Completable is subscribed, and its IOException arrives as
     * onError.
     */
    public Completable createCancelTask() {
        JaldaToOrder2 uncreatedOrder = JaldaToOrderManager.getInstance().getCurrentOrder();

        if (uncreatedOrder == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> cancelOrder(uncreatedOrder));
    }

    /**
     * Confirms the stored bundle. Code 0 returns ResponseBase's success flag and 187 raises
     * UnauthorizedException. Any other code returns false rather than throwing.
     */
    public boolean confirmBundle(String uuid, String order) throws IOException {
        JsonObject body = buildBundleIdRequest();

        if (body == null) {
            throw new IllegalStateException("incorrect bundle id");
        }

        Response<JsonObject> response = ApiClient.getInstance().confirmBundle(uuid, order, body);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject responseData = response.body();

        int code = responseData.get("code").getAsInt();

        if (code == 0) {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC
                    ).create();

            ResponseBase result = gson.fromJson(responseData, ResponseBase.class);

            if (result == null || !result.isResultSuccess()) {
                return false;
            }

            return true;
        }
        else if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }

        return false;
    }

    /**
     * Does the same as createCancelTask but for the given order. A null order gives a Completable
     * that has already completed.
     */
    public Completable createCancelOrderTask(@Nullable JaldaToOrder2 uncreatedOrder) {

        if (uncreatedOrder == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return Completable.fromAction(() -> cancelOrderTask(uncreatedOrder));
    }

    /**
     * Assigns the chosen crew, car and driver to an order, sending the order number as the order
     * id. Code 0 returns true and a missing reply returns false. Each listed code throws an
     * IllegalStateException whose message is that code, for example "112". An unlisted code throws
     * one with no message, so callers can tell the cases apart by the message.
     */
    public boolean setCrew(@Nullable JaldaToOrder2 createdOrder) {
        if (createdOrder == null) {
            throw new IllegalArgumentException("createdOrder cannot be null");
        }

        String authToken = AuthManager.getInstance().getPhone();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token is null or empty");
        }

        SetCrewRequestForBundle exteded = new SetCrewRequestForBundle();
        exteded.orderId = createdOrder.getNumber();
        exteded.crewId = createdOrder.getCrewId();
        exteded.carId = createdOrder.getCarId();
        exteded.driverId = createdOrder.getDriverId();
        Gson builder = new Gson();
        String values = builder.toJson(exteded);
        // The model goes through text to become the JsonObject that the request body needs.
        JsonObject req = (JsonObject) JsonParser.parseString(values);
        Response<JsonObject> response = orNull(() -> ApiClient.getInstance().setCrew(authToken, req));

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(SetCrewErrorMapper.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return false;
        }
        JsonObject respObj = response.body();
        int code = respObj.get("code").getAsInt();

        if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else if (code == 0) {
            return true;
        }
        else if (code == 104) {
            throw new IllegalStateException(String.valueOf(104));
        }
        else if (code == 106) {
            throw new IllegalStateException(String.valueOf(106));
        }
        else if (code == 112) {
            throw new IllegalStateException(String.valueOf(112));
        }
        else if (code == 113) {
            throw new IllegalStateException(String.valueOf(113));
        }
        else if (code == 134) {
            throw new IllegalStateException(String.valueOf(134));
        }
        else if (code == 148) {
            throw new IllegalStateException(String.valueOf(148));
        }
        else if (code == 197) {
            throw new IllegalStateException(String.valueOf(197));
        }
        else if (code == 198) {
            throw new IllegalStateException(String.valueOf(198));
        }
        else if (code == 199) {
            throw new IllegalStateException(String.valueOf(199));
        }
        else if (code == 200) {
            throw new IllegalStateException(String.valueOf(200));
        }
        else if (code == 201) {
            throw new IllegalStateException(String.valueOf(201));
        }
        else if (code == 202) {
            throw new IllegalStateException(String.valueOf(202));
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * Cancels an order by its id. Any code other than 0 throws an IllegalStateException inside the
     * try, and the catch below also takes IllegalStateException. So 104, 106 and the rest are
     * logged and surface as the final IOException "request param error", and only code 0 returns
     * normally.
     */
    public boolean cancelCreatedOrder(@Nullable JaldaToOrder2 createdOrder, String authToken) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject cancelRequest = buildCreatedOrderRequest(createdOrder);

        if (cancelRequest == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        Response<JsonObject> response = ApiClient.getInstance().cancelOrderById(authToken, cancelRequest);

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            throw new IOException("request param error");
        }
        JsonObject responseData = response.body();

        try {
            int code = responseData.get("code").getAsInt();

            if (code == 0) {
                return true;
            }
            else if (code == 104) {
                throw new IllegalStateException(String.valueOf(104));
            }
            else if (code == 106) {
                throw new IllegalStateException(String.valueOf(106));
            }
            else {
                throw new IllegalStateException();
            }

        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException("request param error");
    }

    /**
     * Cancels a special order by its getId(). It returns true for code 0 and false for any other
     * code. Only a missing token, body or reply, or a code that cannot be read, throws.
     */
    public boolean cancelSpecialOrder(JaldaToOrder uncreatedOrder, String authToken) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject cancelRequest = buildSpecialOrderRequest(uncreatedOrder);

        if (cancelRequest == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        Response<JsonObject> response = ApiClient.getInstance().cancelOrderById(authToken, cancelRequest);

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            throw new IOException("request param error");
        }
        JsonObject responseData = response.body();

        try {
            int code = responseData.get("code").getAsInt();

            return code == 0;

        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException("request param error");
    }

    /**
     * Rejects an order. As in cancelCreatedOrder, the IllegalStateException for 104, 106, 196 or
     * any other non-zero code is caught below, logged, and replaced by IOException "request param
     * error".
     */
    public boolean rejectOrder(@NonNull JaldaToOrder2 order, String authToken) throws IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IOException("request param error");
        }

        JsonObject cancelRequest = buildCreatedOrderRequest(order);

        if (cancelRequest == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
            throw new IOException("request param error");
        }

        Response<JsonObject> response = ApiClient.getInstance().rejectOrder(authToken, cancelRequest);

        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            throw new IOException("request param error");
        }
        JsonObject responseData = response.body();

        try {
            int code = responseData.get("code").getAsInt();

            if (code == 0) {
                return true;
            }
            else if (code == 104) {
                throw new IllegalStateException(String.valueOf(104));
            }
            else if (code == 106) {
                throw new IllegalStateException(String.valueOf(106));
            }
            else if (code == 196) {
                throw new IllegalStateException(String.valueOf(196));
            }
            else {
                throw new IllegalStateException();
            }

        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException("request param error");
    }

    /**
     * Asks the server to connect the client with the driver of this order. Code 0 returns, 187
     * raises UnauthorizedException, and other codes raise ConnectToDriverException. A missing
     * token, body or reply throws a plain IOException.
     */
    public void connectToDriver(@NonNull JaldaToOrder order) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();

        if (authToken == null || authToken.isEmpty()) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }


        JsonObject request = buildOrderIdRequest(order.getId());

        if (request == null) {
            ErrorLogger.getInstance().logError(OrderErrorMapper.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            throw new IOException();
        }

        Response<JsonObject> response = ApiClient.getInstance().connectToDriver(authToken, request);

        if (response == null || response.body() == null) {
            throw new IOException();
        }
        JsonObject responseData = response.body();

        try {
            int code = responseData.get("code").getAsInt();

            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else if (code != 0) {
                throw new OrderManager.ConnectToDriverException();
            }
            return;

        }
        catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Creates an order, sending its uuid as a string along with the body. Bad inputs throw
     * IllegalStateException before any request. Code 187 is checked before mapping, and every
     * other code, errors included, is mapped into OrderForCreatingResponse and returned. A null
     * reply or a mapping failure returns a result with code -1.
     */
    public OrderForCreatingResponse createOrder(String authToken, JaldaToOrderParams uncreatedOrder) {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (uncreatedOrder == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (uncreatedOrder.getUuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject request = buildCreateOrderParams(uncreatedOrder);

        if (request == null) {
            throw new IllegalStateException("request param error");
        }

        Response<JsonObject> response = orNull(() -> ApiClient.getInstance().createOrder(authToken, uncreatedOrder.getUuid().toString(), request));

        if (response != null && response.body() != null) {
            JsonObject responseData = response.body();
            int code = responseData.get("code").getAsInt();

            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }

            try {
                Gson builder = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                OrderForCreatingResponse orderForCreatingResponse = builder.fromJson(responseData, OrderForCreatingResponse.class);

                return orderForCreatingResponse;
            }
            catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        ErrorLogger.getInstance().logError(OrderManager.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderForCreatingResponse fatalError = new OrderForCreatingResponse();
        fatalError.setCode(-1);
        return fatalError;
    }

    /**
     * Creates a bundle under the order's current guid. Code 0 maps the body to
     * CreateOrderBundleResponse, and a mapping failure becomes IOException "response parsing
     * error". Code 187 raises UnauthorizedException. Codes 123 and 124 give IOExceptions with
     * their own messages, and any other code gives "unsuccessful request".
     */
    @NonNull
    public CreateOrderBundleResponse createOrderBundle(
            @NonNull String authToken,
            @NonNull UncreatedOrder order,
            CarsForOrderBundle cars,
            @NonNull ClientInfo client
    ) throws IOException {
        if (order == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (order.getCurrentGuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        if (client == null) {
            throw new IllegalStateException("client empty");
        }

        JsonObject request = buildCreateBundleParams(order, cars, client);

        if (request == null) {
            throw new IllegalStateException("Error creating request params");
        }

        Response<JsonObject> response = ApiClient.getInstance().createOrderBundle(authToken, order.getCurrentGuid().toString(), request);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject data = response.body();
        int code = data.get("code").getAsInt();

        if (code == 0) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                CreateOrderBundleResponse result = gson.fromJson(data, CreateOrderBundleResponse.class);

                return result;
            }
            catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
                throw new IOException("response parsing error");
            }
        }
        else if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else if (code == 123) {
            throw new IOException("special transport restricted");
        }
        else if (code == 124) {
            throw new IOException("special transport unavailable");
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Lists the client's order states for a type and a day, then filters them. The token and the
     * vtm key are both required, and a missing one throws IllegalArgumentException. An empty type
     * is sent as null, and a null date as today.
     */
    public List<CreatedBundleStateResponse> fetchOrders(
            String type,
            Date date,
            String orderId
    ) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        boolean isAuthRequest = !OrderFacade.getInstance().isAnonymousOrder();

        if (type != null && type.isEmpty()) {
            type = null;
        }

        Response<JsonObject> response = ApiClient.getInstance().getOrders(authToken, isAuthRequest, type, vtmKey, PollsRepository.getInstance().isAvailable(), orderId, formatDate(date == null ? new Date() : date));

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }

        ConnectivityMonitor.getInstance().scheduleActivate();
        JsonObject responseObj = response.body();

        try {
            int code = responseObj.get("code").getAsInt();

            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else if (code == 0) {
                JsonArray rawData = responseObj.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                JsonElement needPassPolls = responseObj.get("data").getAsJsonObject().get("need_pass_polls");
                boolean isNeedPassPolls = needPassPolls != null && needPassPolls.getAsBoolean();
                PollsRepository.getInstance().setPollsLoading(isNeedPassPolls);
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                Type listType = new TypeToken<ArrayList<CreatedBundleStateResponse>>() {
                }.getType();
                List<CreatedBundleStateResponse> orders = gson.fromJson(rawData, listType);
                // The filters run in a set order. The vtm key filter comes first, so later steps
                // see only this key's orders. Next, blocked ids are synced and their orders
                // dropped. Then non-taxophone, invalidly finished and aborted states are removed.
                orders = filterByVtmKey(orders);
                orders = removeBlockedOrders(orders);
                orders = removeNonTaxophoneOrders(orders);
                orders = removeInvalidFinished(orders);
                orders = removeAbortedStates(orders);

                // The cache is cleared only when nothing is left at this point, before finished
                // and ignored orders are removed. A reply whose orders are all removed by the next
                // two filters therefore does not clear it.
                if (orders.isEmpty()) {
                    JaldaToOrderManager.getInstance().clearCache();
                }

                orders = removeFinishedOrders(orders);
                orders = removeIgnoredOrders(orders);

                // When bundles are not allowed and several orders remain, only the order with the
                // smallest order id is kept.
                if (!isBundleAllowed()) {
                    if (orders.size() > 1) {
                        CreatedBundleStateResponse lastOrder = null;

                        for (CreatedBundleStateResponse order : orders) {
                            if (lastOrder == null || order.getOrderId() < lastOrder.getOrderId()) {
                                lastOrder = order;
                            }
                        }

                        orders = new ArrayList<>();
                        orders.add(lastOrder);
                    }
                }

                return orders;
            }
            else if (ProviderError.isProviderErrorCode(code)) {
                throw new ProviderError();
            }
        }
        catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Reads data.dates as a list of strings, with the same token and vtm key checks as
     * fetchOrders. Codes 187 and provider codes get the same handling as in fetchOrders.
     */
    public List<String> fetchDates(String orderId) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();

        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }

        boolean isAuthRequest = !OrderFacade.getInstance().isAnonymousOrder();

        Response<JsonObject> response = ApiClient.getInstance().getDates(authToken, isAuthRequest, vtmKey, orderId);

        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }

        ConnectivityMonitor.getInstance().scheduleActivate();
        JsonObject responseObj = response.body();

        try {
            int code = responseObj.get("code").getAsInt();

            if (code == 187) {
                throw new AuthErrors.UnauthorizedException();
            }
            else if (code == 0) {
                JsonArray rawData = responseObj.get("data").getAsJsonObject().get("dates").getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                Type listType = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> orders = gson.fromJson(rawData, listType);

                return orders;
            }
            else if (ProviderError.isProviderErrorCode(code)) {
                throw new ProviderError();
            }
        }
        catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Lists order bundles, mapping each one through OrderBundleAdapter. A null mapped response
     * ends at IOException "request body = null", and a mapping failure ends at "incorrect
     * response".
     */
    public List<OrderBundle> fetchOrderBundles(String authToken, String vtmKey, boolean withCrew) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getOrderBundles(authToken, vtmKey, withCrew);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject data = response.body();
        int code = data.get("code").getAsInt();

        if (code == 0) {
            try {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(OrderBundle.class, new OrderBundleAdapter())
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                boolean isNeedPassPolls;
                // need_pass_polls is read before mapping, and a missing flag counts as false.
                JsonElement jsonElement = data.get("data").getAsJsonObject().get("need_pass_polls");
                if (jsonElement == null) {
                    isNeedPassPolls = false;
                } else {
                    isNeedPassPolls = jsonElement.getAsBoolean();
                }
                PollsRepository.getInstance().setPollsLoading(isNeedPassPolls);

                OrderBundlesResponse result = gson.fromJson(data, OrderBundlesResponse.class);

                if (result != null) {
                    return result.getOrderBundles();
                }
            }
            catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
                throw new IOException("incorrect response");
            }

            throw new IOException("request body = null");
        }
        else if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else if (ProviderError.isProviderErrorCode(code)) {
            throw new ProviderError();
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Reads data.order_bundles for one bundle id through BundlesHistoryItemAdapter. A mapping
     * failure is logged and ends at the final IOException "request body = null". Codes other than
     * 0 and 187 give "unsuccessful request".
     */
    public List<BundlesHistoryItem> fetchBundlesHistory(int bundleId, String authToken, String vtmKey) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getBundlesHistory(bundleId, authToken, vtmKey);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject data = response.body();
        int code = data.get("code").getAsInt();

        if (code == 0) {
            try {
                JsonArray rawData = data.get("data").getAsJsonObject().get("order_bundles").getAsJsonArray();
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(BundlesHistoryItem.class, new BundlesHistoryItemAdapter())
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                Type listType = new TypeToken<ArrayList<BundlesHistoryItem>>() {
                }.getType();
                List<BundlesHistoryItem> historyItems = gson.fromJson(rawData, listType);
                return historyItems;
            }
            catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        else if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else {
            throw new IOException("unsuccessful request");
        }

        throw new IOException("request body = null");
    }

    /**
     * Reads the special orders for an id and sets the polls flag as fetchOrderBundles does. A null
     * or unmappable response ends at "request body = null".
     */
    public List<JaldaToOrder> fetchSpecialOrders(long orderId, String authToken, String vtmKey, boolean isCrewInfo) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getSpecialOrders(orderId, authToken, vtmKey, isCrewInfo);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        JsonObject data = response.body();
        int code = data.get("code").getAsInt();

        if (code == 0) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create();

                boolean isNeedPassPolls;
                JsonElement jsonElement = data.get("data").getAsJsonObject().get("need_pass_polls");
                if (jsonElement == null) {
                    isNeedPassPolls = false;
                } else {
                    isNeedPassPolls = jsonElement.getAsBoolean();
                }
                PollsRepository.getInstance().setPollsLoading(isNeedPassPolls);

                JaldaToOrderResponse result = gson.fromJson(data, JaldaToOrderResponse.class);

                if (result != null) {
                    return result.getOrders();
                }
            }
            catch (JsonSyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }

            throw new IOException("request body = null");
        }
        else if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else if (ProviderError.isProviderErrorCode(code)) {
            throw new ProviderError();
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Deleting an order the client made is cancelling it through the cancel endpoint.
     */
    public Completable deleteOrder(@Nullable JaldaToOrder2 order) {
        // A null order is logged and gives a Completable that completes without sending a request.
        return createCancelOrderTask(order);
    }

    /**
     * The orders of one bundle, read with the client's phone and the current vtm key the way the
     * bundle screens read them.
     */
    public List<JaldaToOrder> fetchBundleOrders(long bundleId) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        // The polls availability flag is passed as the isCrewInfo argument.
        return fetchSpecialOrders(bundleId, authToken, vtmKey, PollsRepository.getInstance().isAvailable());
    }

    /**
     * Finishes the special order through the finish endpoint.
     */
    public void completeSpecialOrder(JaldaToOrder order) throws IOException {
        if (order == null) {
            throw new IOException("request param error");
        }

        // A null body from the builder is caught by the parameter check in sendFinishRequest.
        sendFinishRequest(buildSpecialOrderRequest(order));
    }

    /**
     * Finishes the order with this id through the finish endpoint.
     */
    public void completeOrder(long orderId) throws IOException {
        // The id is not range-checked here and goes into order_id as given.
        sendFinishRequest(buildOrderIdRequest(orderId));
    }

    /**
     * Code 0 returns normally and 187 raises UnauthorizedException. Any other code is thrown as an
     * IOException whose message is the code, which the screens read back as a number.
     */
    private void sendFinishRequest(@Nullable JsonObject request) throws IOException {
        String authToken = AuthManager.getInstance().getPhone();
        String vtmKey = LocationProvider.getInstance().getVtmKey();

        if (authToken == null || authToken.isEmpty() || request == null) {
            throw new IOException("request param error");
        }

        // The vtm key is sent even when it is null or empty; only the token and the body are
        // checked.
        Response<JsonObject> response = ApiClient.getInstance().finishOrder(authToken, vtmKey, request);

        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        int code = response.body().get("code").getAsInt();

        if (code == 187) {
            throw new AuthErrors.UnauthorizedException();
        }
        else if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
    }

}
