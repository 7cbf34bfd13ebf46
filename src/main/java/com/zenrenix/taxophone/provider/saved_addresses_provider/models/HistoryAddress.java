/*
 * Gson model of one saved or history address, with a nested comparator for ordering lists of them.
 * The getters return the parsed fields unchanged, and getLat and getLon return the same
 * coordinates as getLatitude and getLongitude.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.Date;

/**
 * An address the client saved (with a name of its own) or went to before, with the date of the
 * last trip there.
 */
@Keep
public class HistoryAddress {

    /** Newest trip first; addresses without a date after those with one, then by title. */
    public static class AddressComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress a, HistoryAddress b) {
            Date dateA = a.getLastTripDate();
            Date dateB = b.getLastTripDate();
            // When both dates are set and differ, the later one comes first, so a trip on the 5th
            // sorts before one on the 3rd; equal dates fall through to the title.
            if (dateA != null && dateB != null && !dateA.equals(dateB)) {
                return dateB.compareTo(dateA);
            }
            // An address with a date sorts before one without.
            if (dateA != null && dateB == null) {
                return -1;
            }
            if (dateA == null && dateB != null) {
                return 1;
            }
            // Null titles count as empty strings. Case is ignored, so "b" and "B" compare as 0.
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        }
    }

    /**
     * Boxed, so it is null when the reply has no id.
     */
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("entrance")
    private String entranceNumber;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("clean_city")
    private String cleanCity;
    /** 1 when the address is a point of interest. */
    @SerializedName("is_clean_poi")
    private int isCleanPoi;
    /**
     * Null when the key is absent; the comparator sorts such addresses after the dated ones.
     */
    @SerializedName("last_trip_date")
    private Date lastTripDate;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLat() {
        return latitude;
    }

    public double getLon() {
        return longitude;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public int getIsCleanPoi() {
        return isCleanPoi;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }
}
