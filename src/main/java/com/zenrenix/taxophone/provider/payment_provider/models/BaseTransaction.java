package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A payment-gate transaction: its id, status, the confirmation the bank asks for (mode and page)
 * and the gate's failure code.
 */
@Keep
public class BaseTransaction {

    @Keep
    public enum Status {
        @SerializedName("in_progress")
        IN_PROGRESS,
        @SerializedName("waiting_confirm")
        WAITING_CONFIRM,
        @SerializedName("success")
        SUCCESS,
        @SerializedName("failed")
        FAILED,
        @SerializedName("cancelled")
        CANCELLED
    }

    @SerializedName("payment_id")
    protected String paymentId;
    @SerializedName("status")
    protected Status status;
    /** "web_form" ...: how the client confirms the payment. */
    @SerializedName("confirmation")
    protected String confirmation;
    @SerializedName("confirmation_path")
    protected String confirmationPath;
    @SerializedName("failed_code")
    protected int failedCode;

    public String getPaymentId() {
        return paymentId;
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public int getFailedCode() {
        return failedCode;
    }
}
