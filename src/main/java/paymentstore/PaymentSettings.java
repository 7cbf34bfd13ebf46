package paymentstore;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.util.List;

import app.client.ClientInfoRepository;
import config.ConfigStore;

/**
 * What the signed-in clients may pay with (their accounts and bonuses, from the client info) and
 * the service's limits for refills and tips (from its configuration).
 */
public final class PaymentSettings {

    private PaymentSettings() {
    }

    /** The client with that id pays from a cashless account. */
    public static boolean isCashlessAvailableForClient(int clientId) {
        ClientInfo info = ClientInfoRepository.getInstance().getClient(clientId);
        return info != null && info.isUseCashlessAccount();
    }

    /** Any of the signed-in clients pays from a cashless account. */
    public static boolean isCashlessAvailable() {
        List clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null) {
            for (Object client : clients) {
                if (client instanceof ClientInfo && ((ClientInfo) client).isUseCashlessAccount()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The current client has bonuses to pay with. */
    public static boolean isBonusAvailable() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && info.useBonus();
    }

    public static boolean isBonusRefillAvailable() {
        return ConfigStore.getInstance().getBoolean("bonus_refill_available");
    }

    public static double getMinRefillSum() {
        return ConfigStore.getInstance().getDouble("min_refill_sum");
    }

    public static double getMaxRefillSum() {
        return ConfigStore.getInstance().getDouble("max_refill_sum");
    }

    public static String getRefillText() {
        return ConfigStore.getInstance().getString("refill_text");
    }

    public static boolean isTipsAvailable() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        return info != null && info.isCanUseTips() && PaymentConfig.isTipsEnabled();
    }

    /** The tips amount offered first. */
    public static double getTipsAmount() {
        return ConfigStore.getInstance().getDouble("tips_amount");
    }

    /** The driver may be asked for change from cash. */
    public static boolean isChangeAvailable() {
        return ConfigStore.getInstance().getBoolean("change_available");
    }
}
