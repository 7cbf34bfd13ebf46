package com.zenrenix.taxophone.provider.order_provider.models.auction;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An auction request for an order: the price the client offers, and the crew whose offer was
 * accepted once one is.
 */
@Keep
public class AuctionRequestParam {

    @SerializedName("order_id")
    public long orderId;
    @SerializedName("amount")
    public int amount;
    @SerializedName("crew_id")
    public int crewId;

    public AuctionRequestParam(long orderId, int amount) {
        this.orderId = orderId;
        this.amount = amount;
    }
}
