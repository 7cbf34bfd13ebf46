package formatting;

import app.payments.PaymentManager;

/** An amount in the currency format of the service (PaymentManager's). */
public final class MoneyFormatter {

    private MoneyFormatter() {
    }

    public static String format(double amount) {
        return String.format(PaymentManager.getInstance().getCurrencyFormat(), amount);
    }
}
