package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** The parts of an order-state answer read apart from the order itself. */
@Keep
public class OrderForStateResponse {

    @SerializedName("state")
    private String state;
    @SerializedName("client_can_cancel_order")
    private Boolean clientCanCancelOrder;
    @SerializedName("bill")
    private String bill;
    @SerializedName("auto_payment")
    private boolean autoPayment;
    @SerializedName("client_name")
    private String clientName;

    public String getState() {
        return state;
    }

    public boolean isClientCanCancelOrder() {
        return clientCanCancelOrder != null && clientCanCancelOrder;
    }

    /** True when the server said at all whether the client may cancel. */
    public boolean isHasPropertyClientCanCancelOrder() {
        return clientCanCancelOrder != null;
    }

    public String getBill() {
        return bill;
    }

    public boolean getAutoPayment() {
        return autoPayment;
    }

    public String getClientName() {
        return clientName;
    }
}
