package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * An address of an order the server holds (or is sent to it): with the stop time and duration the
 * server keeps for it.
 */
@Keep
public class AddressAfterCreating extends Address {

    /** Which end of the trip an address text is made for. */
    public enum AddressPart {
        DEPARTURE,
        ARRIVAL
    }

    @SerializedName("stop_time")
    private String stopTimeIso8601;
    @SerializedName("stop_duration")
    private int stopDuration;

    public AddressAfterCreating() {
        super();
    }

    public AddressAfterCreating(Address other) {
        super(other);
        if (other instanceof AddressAfterCreating) {
            stopTimeIso8601 = ((AddressAfterCreating) other).stopTimeIso8601;
            stopDuration = ((AddressAfterCreating) other).stopDuration;
        }
    }

    /**
     * The address of an order to send. With composeTmAddress, an address that has no server form
     * yet gets one made of its title (its point when it has no title).
     */
    public AddressAfterCreating(Address other, boolean composeTmAddress) {
        this(other);
        if (composeTmAddress && (tmAddress == null || tmAddress.isEmpty())) {
            if (title != null && !title.isEmpty()) {
                tmAddress = title;
            } else if (withCoordinates()) {
                tmAddress = String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
            }
        }
    }

    /**
     * A text for an address that has no title: its point, or its server form, or an empty text.
     */
    public static String getStrangeAddress(AddressAfterCreating address, AddressPart part, String separator) {
        if (address == null) {
            return "";
        }
        if (address.withCoordinates()) {
            return String.format(Locale.US, "%.6f%s%.6f", address.getLatitude(), separator, address.getLongitude());
        }
        return address.getTmAddress() != null ? address.getTmAddress() : "";
    }

    /**
     * The title of the address: its own name (when it is a favourite) and its title, joined by the
     * separator; the departure also names its entrance.
     */
    public String getAddressTitle(AddressPart part, String separator) {
        StringBuilder builder = new StringBuilder();
        if (favorite && name != null && !name.isEmpty()) {
            builder.append(name);
        }
        if (title != null && !title.isEmpty()) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(title);
        }
        if (part == AddressPart.DEPARTURE && entranceNumber != null && !entranceNumber.isEmpty()
                && builder.length() > 0) {
            builder.append(separator).append(entranceNumber);
        }
        return builder.toString();
    }

    public String getAddressSubtitle() {
        return subtitle;
    }

    public String getStopTimeIso8601() {
        return stopTimeIso8601;
    }

    public int getStopDuration() {
        return stopDuration;
    }
}
