package com.zenrenix.taxophone.provider.crews_provider.models;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One point of a crew's track: where the crew was at a given server time and how long the move to
 * the next point takes. The map animates markers along these points and keeps its animation state
 * (current position, start and remaining duration) on them.
 */
@Keep
public class KeyPoint {

    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("time")
    private String time;
    @SerializedName("duration")
    private long duration;

    private transient LatLng latLng;
    private transient long startTimestamp;
    private transient long actualDuration;

    public KeyPoint() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** True when the point has a position other than 0/0. */
    public boolean withCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }

    /** The marker's position on this point: the animated one once set, else the point itself. */
    public LatLng getLatLng() {
        if (latLng == null) {
            latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    /** The bearing from this point to next in degrees, 0 where there is no move to measure. */
    public float getValidRotation(KeyPoint next) {
        if (next == null || sameCoordinates(next)) {
            return 0f;
        }
        Location from = new Location("");
        from.setLatitude(latitude);
        from.setLongitude(longitude);
        Location to = new Location("");
        to.setLatitude(next.latitude);
        to.setLongitude(next.longitude);
        float bearing = from.bearingTo(to);
        return Float.isNaN(bearing) ? 0f : bearing;
    }

    public long getDuration() {
        return duration;
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /** The point's server time, or null when it has none or it cannot be read. */
    public Date getTimeInDateFormat() {
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** As getTimeInDateFormat, as a calendar; null when there is no time. */
    public Calendar getTimeInCalendarFormat() {
        Date date = getTimeInDateFormat();
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
