package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * What the current-orders list shows of any order: the order being put together (uncreated) or an
 * order the server holds (created).
 */
@Keep
public abstract class Order {

    public enum Type {
        CREATED,
        UNCREATED
    }

    @SerializedName("order_id")
    protected long orderId;
    /** The departure time in the server's form (yyyyMMddHHmmss). */
    @SerializedName("source_time")
    protected String sourceTime;
    @SerializedName("is_prior")
    protected boolean prior;
    @SerializedName("departure_timezone")
    protected TaxophoneTimeZone departureTimezone;

    public abstract Type getType();

    /** The server's state of the order; null while it is not created. */
    public abstract String getState();

    public long getOrderId() {
        return orderId;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public boolean isPrior() {
        return prior;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }
}
