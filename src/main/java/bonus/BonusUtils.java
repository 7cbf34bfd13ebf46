package bonus;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.math.BigDecimal;

import app.client.ClientInfoRepository;
import app.order.OrderFacade;

/**
 * The client's bonuses as the order checks offer them: how many may be spent and the text that
 * tells of them.
 */
public final class BonusUtils {

    private BonusUtils() {
    }

    /**
     * The bonuses the client may spend on this order: the balance, capped by the client's maximum
     * (a sum, or a percent of the order's cost) when one is set. 0 without a client.
     */
    public static double getAvailableBonusSum() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        if (clientInfo == null) {
            return 0;
        }
        double available = Math.max(clientInfo.getBonusValue(), 0);
        if (clientInfo.useBonusMax() && clientInfo.getBonusMax() > 0) {
            double cap = clientInfo.isUseBonusMaxPercent()
                    ? OrderFacade.getInstance().getOrderCost() * clientInfo.getBonusMax() / 100.0 : clientInfo.getBonusMax();
            available = Math.min(available, cap);
        }
        return available;
    }

    /** The string resource with the sum put in, without trailing zeros (150 rather than 150.0). */
    public static String formatBonusString(int stringRes, double sum) {
        String amount = BigDecimal.valueOf(sum).stripTrailingZeros().toPlainString();
        return TaxophoneApplication.instance().getString(stringRes, amount);
    }
}
