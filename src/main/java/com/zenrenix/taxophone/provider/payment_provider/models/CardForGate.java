package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A card being bound to the payment gate: what is sent for it and what the gate answers (the
 * authorization to pass and the page or bank app to pass it in).
 */
@Keep
public class CardForGate extends CommonCard {

    @SerializedName("number")
    private String number;
    @SerializedName("expiry")
    private String expiry;
    @SerializedName("cvc")
    private String cvc;
    @SerializedName("holder")
    private String holder;
    @SerializedName("phone")
    private String cardPhone;
    @SerializedName("authorization_id")
    private String authorizationId;
    @SerializedName("authorization_path")
    public String authorizationPath;
    /** Set when the authorization is passed in the bank's app rather than a page. */
    @SerializedName("open_bank_app")
    private boolean openBankApp;

    public CardForGate(String number, String expiry, String cvc, String holder) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
        this.holder = holder;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public boolean needToOpenSBOL() {
        return openBankApp;
    }
}
