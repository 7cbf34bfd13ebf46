package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Body of a wallet-payment refill: the payment system used ("googlepay", "sberpay"). */
@Keep
public class GpayRefillTransactionParams {

    @SerializedName("payment_system")
    private String paymentSystem;

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
