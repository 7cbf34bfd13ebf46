package bonus;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.util.HashMap;
import java.util.Map;

import app.client.ClientInfoRepository;

/**
 * How much of a price the client's bonuses may pay: the client's bonus balance, capped by the
 * client's maximum (a sum, or a percent of the price). Results are kept per crew type and price
 * until reset() (called when the client or the bonuses change).
 */
public final class BonusCalculator {

    private static final Map<String, Double> maxBonusCache = new HashMap<>();

    private BonusCalculator() {
    }

    public static synchronized void reset() {
        maxBonusCache.clear();
    }

    /** The most bonuses the client may pay of the price. */
    static double maxBonusFor(ClientInfo info, double price) {
        if (info == null || !info.useBonus() || price <= 0) {
            return 0.0;
        }
        double max = info.useBonusLeft() ? info.getBonusLeft() : info.getBonusValue();
        if (info.useBonusMax()) {
            double cap = info.isUseBonusMaxPercent() ? price * info.getBonusMax() / 100.0 : info.getBonusMax();
            max = Math.min(max, cap);
        }
        return Math.max(0.0, Math.min(max, price));
    }

    /** The most bonuses the client may pay of the options' total. */
    public static double getMaxBonusSum(ClientInfo info, PaymentOptions options) {
        return options != null ? maxBonusFor(info, options.getTotalSum()) : 0.0;
    }

    private static synchronized double cachedMaxBonus(CrewType type, double price) {
        String key = (type != null ? type.getCrewTypeId() : 0) + ":" + price;
        Double value = maxBonusCache.get(key);
        if (value == null) {
            value = maxBonusFor(ClientInfoRepository.getInstance().getCurrentClient(), price);
            maxBonusCache.put(key, value);
        }
        return value;
    }

    /** The price when the current client's bonuses pay the most they may. */
    public static double getMinPrice(CrewType type, OrderPreliminaryInfo info, double price) {
        return price - cachedMaxBonus(type, price);
    }

    /** The price when bonuses pay nothing: the price itself. */
    public static double getMaxPrice(CrewType type, OrderPreliminaryInfo info, double price) {
        return price;
    }
}
