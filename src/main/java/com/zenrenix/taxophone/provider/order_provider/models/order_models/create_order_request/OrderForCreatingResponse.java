package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

/**
 * The server's answer to an order creation: code 0 and the new order's id, or one of the refusal
 * codes below with a message (and for 135 possibly a route the server suggests instead).
 */
@Keep
public class OrderForCreatingResponse {

    public static final int CODE_OK = 0;
    public static final int CODE_CREW_UNAVAILABLE = 112;
    public static final int CODE_CREW_WITH_ID_NOT_FOUND = 113;
    public static final int CODE_INSUFFICIENT_DATA = 114;
    public static final int CODE_INSUFFICIENT_FUNDS = 122;
    public static final int CODE_INCORRECT_ATTR_VALUE = 135;
    public static final int CODE_NEGATIVE_BALANCE = 140;
    public static final int CODE_MOBILE_APP_NOT_AVAILABLE = 148;
    public static final int CODE_CLIENT_IN_BLACK_LIST = 149;
    public static final int CODE_CLIENT_HAVE_NOT_BUNDLE_RIGHTS = 150;
    public static final int CODE_CREW_BUSY = 151;
    public static final int CODE_NOT_RESERVATION = 152;
    public static final int CODE_CAR_UNAVAILABLE = 153;
    public static final int CODE_DRIVER_UNAVAILABLE = 154;
    public static final int CODE_CAR_INTERSECTION = 155;
    public static final int CODE_CREW_INTERSECTION = 156;

    /** The details of the answer. */
    @Keep
    public static class Data {
        @SerializedName("order_id")
        public Long orderId;
        @SerializedName("message")
        public String message;
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
        @SerializedName("route_info")
        public RouteInfo routeInfo;

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    /** The chosen driver is busy. */
    public static class DriverBusyException extends Exception {
        public DriverBusyException() {
            super("driver busy");
        }
    }

    /** The client's money does not cover the order. */
    public static class InsufficientFundsException extends Exception {
        public InsufficientFundsException() {
            super("insufficient funds");
        }
    }

    /** The server refused a value of the order; data may carry a route it suggests. */
    public static class IncorrectAttrException extends Exception {
        private final Data data;

        public IncorrectAttrException(String message) {
            this(message, null);
        }

        public IncorrectAttrException(String message, Data data) {
            super(message);
            this.data = data;
        }

        public Data getData() {
            return data;
        }
    }

    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public Data data;

    public void setCode(int code) {
        this.code = code;
    }

    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }

    public boolean isOrderSuccessfullyCreated() {
        return code == CODE_OK;
    }

    public boolean isCrewUnavailable() {
        return code == CODE_CREW_UNAVAILABLE;
    }

    public boolean isCrewWithIdNotFound() {
        return code == CODE_CREW_WITH_ID_NOT_FOUND;
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return code == CODE_INSUFFICIENT_DATA;
    }

    public boolean isInsufficientFunds() {
        return code == CODE_INSUFFICIENT_FUNDS;
    }

    public boolean isNegativeBalance() {
        return code == CODE_NEGATIVE_BALANCE;
    }

    public boolean isMobileAppNotAvailable() {
        return code == CODE_MOBILE_APP_NOT_AVAILABLE;
    }

    public boolean isClientInBlackList() {
        return code == CODE_CLIENT_IN_BLACK_LIST;
    }

    /** The client may not order special transport. */
    public boolean clientHaveNotBundleRightsError() {
        return code == CODE_CLIENT_HAVE_NOT_BUNDLE_RIGHTS;
    }

    public boolean isCrewBusyError() {
        return code == CODE_CREW_BUSY;
    }

    /** The machine has no free time for the order. */
    public boolean hasNotReservationError() {
        return code == CODE_NOT_RESERVATION;
    }

    public boolean isCarUnavailableError() {
        return code == CODE_CAR_UNAVAILABLE;
    }

    public boolean idDriverUnavailableError() {
        return code == CODE_DRIVER_UNAVAILABLE;
    }

    /** The machine is taken by another order at that time. */
    public boolean idCarIntersectionError() {
        return code == CODE_CAR_INTERSECTION;
    }

    public boolean isCrewIntersectionError() {
        return code == CODE_CREW_INTERSECTION;
    }

    /** A refused value for which the server suggests a route. */
    public boolean isRouteSuggest() {
        return code == CODE_INCORRECT_ATTR_VALUE && data != null && data.routeInfo != null;
    }

    /** A refused value without a suggested route. */
    public boolean isIncorrectAttrValue() {
        return code == CODE_INCORRECT_ATTR_VALUE && !isRouteSuggest();
    }

    public String getIncorrectAttrMessage() {
        return data != null ? data.message : null;
    }
}
