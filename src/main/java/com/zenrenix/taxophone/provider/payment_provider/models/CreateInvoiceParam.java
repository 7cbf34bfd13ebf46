package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Body of the request for an invoice to fill a client's account. */
@Keep
public class CreateInvoiceParam {

    @SerializedName("client_id")
    private final int clientId;
    @SerializedName("amount")
    private final double amount;

    public CreateInvoiceParam(int clientId, double amount) {
        this.clientId = clientId;
        this.amount = amount;
    }

    public int getClientId() {
        return clientId;
    }

    public double getAmount() {
        return amount;
    }
}
