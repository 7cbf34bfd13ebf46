/*
 * Gson fills the fields from the server's answer by their serialized names, and the getters hand
 * them out unchanged with two exceptions: getTransportItems never returns null, and
 * getNearestAvailableCalendar parses the nearest free time with TIME_FORMAT.
 * clearNearestAvailableTime drops that time, after which the calendar getter also returns null.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The machines the server offers for a special-transport request, or why it cannot offer them,
 * with the nearest time one is free.
 */
@Keep
public class CarsForOrderBundle {

    /**
     * Fourteen digits with no separators: four-digit year, then month, day, 24-hour hour, minute
     * and second.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("success")
    private boolean success;
    @SerializedName("transport_items")
    private List<TransportItem> transportItems;
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode;
    @SerializedName("start_time")
    private String startTimeFromTM;
    @SerializedName("duration")
    private int duration;
    @SerializedName("incorrect_data")
    private boolean incorrectData;
    @SerializedName("incorrect_data_msg")
    private String incorrectDataMsg;
    @SerializedName("nearest_available_time")
    private String nearestAvailableTime;
    @SerializedName("timezone")
    private TaxophoneTimeZone taxophoneTimeZone;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<TransportItem> getTransportItems() {
        // A missing list reads as a new empty one, so callers can loop without a null check;
        // adding to that empty list does not store anything in the bundle, only setTransportItems
        // does.
        return transportItems != null ? transportItems : new ArrayList<>();
    }

    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public void clearNearestAvailableTime() {
        nearestAvailableTime = null;
    }

    /** The nearest free time as a calendar, or null when there is none or it cannot be read. */
    public Calendar getNearestAvailableCalendar() {
        // Null and empty text both mean the server offered no time.
        if (nearestAvailableTime == null || nearestAvailableTime.isEmpty()) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat is lenient by default, so an out-of-range part rolls over (month 13
            // becomes the first month of the next year) instead of failing; the text is read in
            // the device's default time zone, as is the calendar.
            calendar.setTime(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(nearestAvailableTime));
            return calendar;
        } catch (ParseException e) {
            // Unreadable text gives the same null as a missing time.
            return null;
        }
    }

    public TaxophoneTimeZone getTaxophoneTimeZone() {
        return taxophoneTimeZone;
    }
}
