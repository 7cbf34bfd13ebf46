package analytics;

import android.location.Location;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.utils.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import api.ApiClient;
import app.analytics.Analytics;
import app.auth.AuthManager;
import config.ConfigStore;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import locale.LocaleProvider;
import location.LocationProvider;
import retrofit2.Response;

/**
 * The client's orders history: the pages loaded from the server (GET orders, type "history"),
 * the item chosen on the screens and the last known place of its crew, and the analytics events
 * of a finished order.
 */
public class AnalyticsProvider {

    private static final String HISTORY_TYPE = "history";

    private static AnalyticsProvider instance;

    private final Gson gson = new Gson();
    private final List<OrdersHistoryItem> items = new ArrayList<>();

    private String filter;
    private OrdersHistoryItem selectedItem;
    private Location crewLocation;

    public static synchronized AnalyticsProvider getInstance() {
        if (instance == null) {
            instance = new AnalyticsProvider();
        }
        return instance;
    }

    // --- Loading ---

    /**
     * Loads a page of the history (page 0 replaces what is held, a later page adds to it). The
     * date narrows it to one day when given (else the filter set before), the order id to one order.
     */
    public Single<List<OrdersHistoryItem>> loadOrdersHistory(int page, int state, boolean withPolls, String date, String orderId) {
        return Single.fromCallable(() -> {
            String day = date != null ? date : filter;
            Response<JsonObject> response = ApiClient.getInstance().getOrders(AuthManager.getInstance().getPhone(), true,
                    HISTORY_TYPE, LocationProvider.getInstance().getVtmKey(), withPolls, orderId, day);
            List<OrdersHistoryItem> loaded = parse(response);
            synchronized (items) {
                if (page == 0) {
                    items.clear();
                }
                items.addAll(loaded);
                return new ArrayList<>(items);
            }
        });
    }

    public Single<List<OrdersHistoryItem>> loadOrders(int page, int state, boolean withPolls, String date, String orderId) {
        return loadOrdersHistory(page, state, withPolls, date, orderId);
    }

    private List<OrdersHistoryItem> parse(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        List<OrdersHistoryItem> result = new ArrayList<>();
        JsonElement data = body.get("data");
        JsonArray orders = null;
        if (data != null && data.isJsonArray()) {
            orders = data.getAsJsonArray();
        } else if (data != null && data.isJsonObject() && data.getAsJsonObject().has("orders")) {
            orders = data.getAsJsonObject().getAsJsonArray("orders");
        }
        if (orders != null) {
            for (JsonElement element : orders) {
                OrdersHistoryItem item = gson.fromJson(element, OrdersHistoryItem.class);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** The day (server form) the history is narrowed to; null for all of it. */
    public void setFilter(String date) {
        this.filter = date;
    }

    public void resetHistoryFilter(String date) {
        this.filter = date;
    }

    public void removeItem(OrdersHistoryItem item) {
        synchronized (items) {
            items.remove(item);
        }
        if (selectedItem == item) {
            selectedItem = null;
        }
    }

    /** Forgets the loaded history (the server keeps it). */
    public Completable clearHistory() {
        return Completable.fromAction(this::reset);
    }

    public void reset() {
        synchronized (items) {
            items.clear();
        }
        filter = null;
        selectedItem = null;
        crewLocation = null;
    }

    // --- The chosen item ---

    public void setCurrentItem(OrdersHistoryItem item) {
        this.selectedItem = item;
        this.crewLocation = null;
    }

    public OrdersHistoryItem getSelectedHistoryItem() {
        return selectedItem;
    }

    public OrdersHistoryItem getHistoryItem() {
        return selectedItem;
    }

    /** The history item whose track the map shows. */
    public OrdersHistoryItem getCurrentUser() {
        return selectedItem;
    }

    /** Chooses the item the statistics screen opens the history with and reports it. */
    public void logHistoryItem(OrdersHistoryItem item) {
        setCurrentItem(item);
        track("history_item_opened", item);
    }

    /** The last place the crew reported (in the chat). */
    public void logLocation(Location location) {
        this.crewLocation = location;
    }

    public Location getCrewLocation() {
        return crewLocation;
    }

    public Location getLastCrewLocation() {
        return crewLocation;
    }

    // --- What the history rows show ---

    /** Whether the operator lets the history show order numbers. */
    public boolean isEnabled() {
        return ConfigStore.getInstance().getBoolean("show_order_number");
    }

    /** Whether the history rows show the departure address beside the date. */
    public boolean isAddressVisible() {
        return ConfigStore.getInstance().getBoolean("show_history_addresses");
    }

    public String getOrderItemId(OrdersHistoryItem item) {
        return item == null || item.getOrderId() <= 0 ? null : String.valueOf(item.getOrderId());
    }

    public String getAddressText(OrdersHistoryItem item) {
        AddressAfterCreating departure = item == null ? null : item.getDepartureAddress();
        return departure == null ? null : departure.getTitle();
    }

    public Date parseDate(String text) {
        return DateUtils.parseDate(text);
    }

    public String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        Locale locale = LocaleProvider.getInstance().getLocale();
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", locale == null ? Locale.getDefault() : locale).format(date);
    }

    // --- Events of a finished order ---

    public void trackFinished(OrdersHistoryItem item, boolean showFeedback) {
        Bundle params = params(item);
        params.putBoolean("show_feedback", showFeedback);
        Analytics.getInstance().logEventWithParams("order_finished", params);
    }

    public void trackDeparture(OrdersHistoryItem item) {
        track("order_departure", item);
    }

    public void trackDestination(OrdersHistoryItem item) {
        track("order_destination", item);
    }

    public void trackCrew(OrdersHistoryItem item) {
        track("order_crew", item);
    }

    public void trackPrice(OrdersHistoryItem item) {
        Bundle params = params(item);
        if (item != null) {
            params.putDouble("total_sum", item.getTotalSum());
        }
        Analytics.getInstance().logEventWithParams("order_price", params);
    }

    public void trackStatus(OrdersHistoryItem item) {
        Bundle params = params(item);
        if (item != null) {
            params.putString("state", item.getState());
        }
        Analytics.getInstance().logEventWithParams("order_status", params);
    }

    public void trackFeedback(OrdersHistoryItem item) {
        track("order_feedback", item);
    }

    private void track(String event, OrdersHistoryItem item) {
        Analytics.getInstance().logEventWithParams(event, params(item));
    }

    private static Bundle params(OrdersHistoryItem item) {
        Bundle params = new Bundle();
        if (item != null) {
            params.putLong("order_id", item.getOrderId());
        }
        return params;
    }
}
