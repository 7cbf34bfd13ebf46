package com.zenrenix.taxophone.utils;

import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

/**
 * Reads the Google Pay payment response: the card's details and the gateway token.
 */
public class PaymentUtils {

    private static JSONObject getPaymentMethodData(PaymentData paymentData) throws JSONException {
        return new JSONObject(paymentData.toJson()).getJSONObject("paymentMethodData");
    }

    /**
     * Null when there is no payment data or its JSON lacks the card info.
     */
    public static PaymentOptions.GpayCardInfo toCardInfo(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        try {
            JSONObject info = getPaymentMethodData(paymentData).getJSONObject("info");
            PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
            cardInfo.cardDetails = info.getString("cardDetails");
            return cardInfo;
        } catch (JSONException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Null when there is no payment data or its JSON lacks the token.
     */
    public static String toPaymentToken(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        try {
            return getPaymentMethodData(paymentData).getJSONObject("tokenizationData").getString("token");
        } catch (JSONException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }
}
