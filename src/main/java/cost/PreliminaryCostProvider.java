package cost;

import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.order.OrderFacade;
import io.reactivex.rxjava3.core.Observable;

/**
 * When the order's preliminary cost is asked again. A cost that came within the last minute is
 * kept unless a recalculation is forced.
 */
public class PreliminaryCostProvider {

    private static final long FRESH_MS = 60_000L;

    private static PreliminaryCostProvider instance;

    private long lastCostAt;

    public static synchronized PreliminaryCostProvider getInstance() {
        if (instance == null) {
            instance = new PreliminaryCostProvider();
        }
        return instance;
    }

    /** A cost has come and is shown. */
    public void onCostReceived() {
        lastCostAt = System.currentTimeMillis();
    }

    /** The cost asked from the server, or nothing while the last one is still fresh. */
    public Observable<OrderPreliminaryInfo> recalculate(boolean force) {
        if (!force && System.currentTimeMillis() - lastCostAt < FRESH_MS) {
            return Observable.empty();
        }
        return OrderFacade.getInstance().getPreliminaryCost()
                .doOnSuccess(info -> onCostReceived())
                .toObservable();
    }
}
