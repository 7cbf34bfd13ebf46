package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The card payment of an order through the payment gate. */
@Keep
public class CardPayment extends BaseTransaction {

    @SerializedName("commission")
    private String commission;
    /** Set for the stand-in payment the app makes when there is none to follow. */
    private transient boolean fake;

    public String getCommission() {
        return commission;
    }

    public boolean isFake() {
        return fake;
    }

    public boolean isTransactionInProgress() {
        return status == Status.IN_PROGRESS;
    }

    public boolean isWaitingConfirmation() {
        return status == Status.WAITING_CONFIRM;
    }

    public boolean isSuccessful() {
        return status == Status.SUCCESS;
    }

    public boolean isFailed() {
        return status == Status.FAILED || status == Status.CANCELLED;
    }

    /** A new transaction may be started when none is under way or waiting for the client. */
    public boolean canInitiateTransaction() {
        return !isTransactionInProgress() && !isWaitingConfirmation() && !isSuccessful();
    }
}
