package com.zenrenix.taxophone.provider.payment_provider.internal.helpers;

import android.content.Context;
import android.util.Pair;

import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.text.NumberFormat;
import java.util.Locale;

import app.payments.PaymentManager;
import paymentstore.PaymentConfig;

/** Sums, titles and formats for the payment screens. */
public class PaymentHelper {

    /** Index of the selected way to pay: 0 cash or account, 1 card, 2 Google Pay. */
    public int getSelectedIndex() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return 0;
        }
        if (options.useGooglePay()) {
            return 2;
        }
        return options.useCard() ? 1 : 0;
    }

    /** The payment provider's name as the operator set it, else the application's name. */
    public static String getPaymentTitle(Context context) {
        String provider = PaymentConfig.getPaymentProvider();
        if (provider != null && !provider.isEmpty()) {
            return provider;
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String formatPrice(double price) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(price == Math.rint(price) ? 0 : 2);
        format.setMaximumFractionDigits(2);
        return format.format(price);
    }

    /** What the card pays: the total less the bonuses used, plus the commission. */
    public static double getPaymentSum(double total, double bonus, double commission) {
        return getPaymentSums(total, bonus, commission).first;
    }

    /** (card sum, bonuses used): bonuses pay at most the total. */
    public static Pair<Double, Double> getPaymentSums(double total, double bonus, double commission) {
        double bonusUsed = Math.max(0.0, Math.min(bonus, total));
        double card = Math.max(0.0, total - bonusUsed + commission);
        return new Pair<>(card, bonusUsed);
    }

    /** The number of digit places in a card mask such as "#### #### #### ####". */
    public static int getMaskLength(String mask) {
        if (mask == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c != ' ' && c != '-') {
                length++;
            }
        }
        return length;
    }
}
