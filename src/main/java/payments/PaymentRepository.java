package payments;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.util.List;

import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import io.reactivex.rxjava3.core.Single;

/**
 * The cards and payment choice of the one who pays for the order: the client, or for a member of
 * a family account the account's owner.
 */
public class PaymentRepository {

    private static PaymentRepository instance;

    public static synchronized PaymentRepository getInstance() {
        if (instance == null) {
            instance = new PaymentRepository();
        }
        return instance;
    }

    /** The id of the payer; null without a client. */
    public String getPayAs() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return null;
        }
        int payerId = client.isFamilyAccountForSimpleUser() ? client.getEmployeeId() : client.getId();
        return String.valueOf(payerId);
    }

    /** The card chosen for the payer, null when none is chosen (or no one pays). */
    public String getSelectedPayment(String payAs) {
        return payAs == null ? null : PaymentManager.getInstance().getSelectedCardId();
    }

    public PaymentOptions getPaymentOptions() {
        return PaymentManager.getInstance().getPaymentOptions();
    }

    public boolean isCardPaymentEnabled() {
        return PaymentManager.getInstance().isCardPaymentEnabled();
    }

    /** The payer's cards from the payment gate. */
    public Single<List> loadCards(String payAs, boolean sberCards) {
        return PaymentManager.getInstance().loadCardsSingle(sberCards).map(cards -> (List) cards);
    }
}
