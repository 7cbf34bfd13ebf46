package com.zenrenix.taxophone.provider.crews_provider.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.LinkedList;
import java.util.Locale;

/**
 * A crew (driver and car) as the server sends it for an order, the map or an auction offer: who
 * drives, which car, where it is, its rating and arrival time, and its track points.
 */
@Keep
public class CrewInfo {

    @SerializedName("id")
    private int id;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;
    @SerializedName("driver_photo")
    private String driverPhoto;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_photo")
    private String carPhoto;
    @SerializedName("rating")
    private double rating;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("busy")
    private boolean busy;
    /** Minutes until the crew reaches the departure address. */
    @SerializedName("source_time_minutes")
    private int sourceTimeMinutes;
    @SerializedName("offer_time")
    private String offerTime;
    @SerializedName("timeout")
    private String timeout;
    @SerializedName("partner_info")
    private String partnerInfo;
    @SerializedName("driver_info")
    private String driverInfo;
    @SerializedName("favorite_kind")
    private String favoriteKind;
    @SerializedName("crew_key_points")
    private LinkedList<KeyPoint> crewKeyPoints = new LinkedList<>();

    public CrewInfo() {
    }

    /** The picture shown for a crew group's car when its own picture cannot be loaded. */
    public static Drawable getImagePlaceholder(CrewType type) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(12f);
        int id = type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : 0;
        drawable.setColor(Color.HSVToColor(new float[]{(Math.abs(id) * 47) % 360, 0.5f, 0.8f}));
        drawable.setSize(96, 64);
        return drawable;
    }

    /** The picture shown where a driver has no photo: a plain grey circle. */
    public static Drawable getDriverPhotoPlaceholder(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.GRAY);
        drawable.setSize(96, 96);
        return drawable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCrewId() {
        return id;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    /** The driver's name, or an empty text when the server sent none. */
    public String getDriverNameIfExists() {
        return driverName != null ? driverName : "";
    }

    /**
     * The driver's name split at spaces into at most three lines (the rest stays on the last);
     * null when there is no name.
     */
    public String[] getMultiLineDriverName() {
        if (driverName == null || driverName.trim().isEmpty()) {
            return null;
        }
        return driverName.trim().split("\\s+", 3);
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public long getCarId() {
        return carId;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public double getRating() {
        return rating;
    }

    /** A rating is shown once the driver has one. */
    public boolean shouldShowRating() {
        return rating > 0.0;
    }

    public String getFormattedRating() {
        return String.format(Locale.US, "%.1f", rating);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** True when the crew has a position other than 0/0. */
    public boolean withCoordinates() {
        return latitude != 0.0 || longitude != 0.0;
    }

    public boolean isBusy() {
        return busy;
    }

    public int getSourceTimeHours() {
        return sourceTimeMinutes / 60;
    }

    public int getSourceMinutes() {
        return sourceTimeMinutes % 60;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getFavoriteKind() {
        return favoriteKind;
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }

    public LinkedList<KeyPoint> getCrewKeyPoints() {
        if (crewKeyPoints == null) {
            crewKeyPoints = new LinkedList<>();
        }
        return crewKeyPoints;
    }

    /** A crew with no id, driver and car carries nothing to show. */
    public boolean isEmpty() {
        return id == 0 && driverId == 0 && carId == 0
                && (driverName == null || driverName.isEmpty())
                && (carNumber == null || carNumber.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CrewInfo that = (CrewInfo) o;
        return id == that.id && driverId == that.driverId && carId == that.carId;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * id + driverId) + (int) (carId ^ (carId >>> 32));
    }
}
