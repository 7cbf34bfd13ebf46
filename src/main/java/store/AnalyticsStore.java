package store;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import config.ConfigStore;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import location.LocationProvider;
import retrofit2.Response;

/**
 * What cancelling an order takes: the reasons the operator offers and its switches (from the
 * service configuration, ConfigStore), and the cost of cancelling an order (from the order's state
 * on the server, its "cancel_cost").
 */
public class AnalyticsStore {

    private static AnalyticsStore instance;

    private final Gson gson = new Gson();

    public static synchronized AnalyticsStore getInstance() {
        if (instance == null) {
            instance = new AnalyticsStore();
        }
        return instance;
    }

    /** The reasons offered for cancelling; empty when the operator lists none. */
    public List<OrderCancelReason> getCancelReasons() {
        List<OrderCancelReason> reasons = new ArrayList<>();
        for (JsonObject item : ConfigStore.getInstance().getList("cancel_reasons")) {
            if (item != null) {
                reasons.add(gson.fromJson(item, OrderCancelReason.class));
            }
        }
        return reasons;
    }

    public boolean hasCancelReasons() {
        return !getCancelReasons().isEmpty();
    }

    /** A cancelled order needs a reason whenever the operator offers reasons. */
    public boolean isCancelReasonRequired() {
        return hasCancelReasons();
    }

    /** Loads the configuration again, and with it the reasons and switches. */
    public Completable sync() {
        return ConfigStore.getInstance().loadCustomization();
    }

    /** Whether a cancelled order is followed by the panel with the result. */
    public boolean isCancelResultEnabled() {
        return ConfigStore.getInstance().getBoolean("cancel_result_enabled");
    }

    /** The least an order costs, as the operator set it. */
    public double getMinimalCost() {
        return ConfigStore.getInstance().getDouble("minimal_cost");
    }

    /** The cost of cancelling the order now, from its state on the server (0 when free). */
    public Single<Double> loadOrderCost(long orderId) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ApiClient.getInstance().getOrderState(
                    AuthManager.getInstance().getPhone(), String.valueOf(orderId), true, null,
                    false, false, false, false, null, LocationProvider.getInstance().getVtmKey(), false, false);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException(String.valueOf(-1000));
            }
            JsonObject body = response.body();
            int code = body.has("code") ? body.get("code").getAsInt() : -1000;
            if (code != 0) {
                throw new IOException(String.valueOf(code));
            }
            JsonElement data = body.get("data");
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("cancel_cost")) {
                return data.getAsJsonObject().get("cancel_cost").getAsDouble();
            }
            return 0.0;
        });
    }

    /** Nothing is held apart from the configuration, which ApplicationProvider clears itself. */
    public void clear() {
        // the reasons and switches are read from ConfigStore on every call
    }
}
