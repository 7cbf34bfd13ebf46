package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** A transaction made with a wallet payment (Google Pay, SberPay), bound to a card of the gate. */
@Keep
public class GpayTransaction extends BaseTransaction {

    /** Stands for no transaction. */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("card_id")
    private String cardId;

    public String getCardId() {
        return cardId;
    }
}
