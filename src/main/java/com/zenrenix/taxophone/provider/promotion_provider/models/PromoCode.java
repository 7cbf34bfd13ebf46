/*
 * Represents one promo code, either stored as JSON with short Gson field names or built from a
 * server CodeResponse. The CodeResponse path turns the server validity date into epoch
 * milliseconds at midnight, shifted by the difference between server and device zones. Display
 * helpers turn that back into a formatted string or a numeric bonus. Equality and hashing compare
 * only the code text, ignoring case, and the comparator puts the highest index first.
 */
package com.zenrenix.taxophone.provider.promotion_provider.models;

import locale.LocaleProvider;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import logging.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import time.TimeProvider;

@Keep
public class PromoCode {

    private static final String UNLIMITED = "";

    @SerializedName("c")
    private final String code;
    @SerializedName("v")
    private String value;
    @SerializedName("u")
    private long until;
    @SerializedName("co")
    private int remains;
    @SerializedName("i")
    private int index;
    @SerializedName("ki")
    private String kind;

    private static final String UNTIL_IN_FMT = "yyyyMMdd";
    private static final String UNTIL_OUT_FMT = "dd.MM.yyyy";

    public PromoCode(String code, String value, long until, int remains, int index) {
        this.code = code;
        this.value = value;
        this.until = until;
        this.remains = remains;
        this.index = index;
    }

    /**
     * Code-only instance: remains, index and kind keep their defaults of 0, 0 and null.
     */
    public PromoCode(String code) {
        this.code = code;
        this.value = null;
        this.until = 0;
    }

    /**
     * A null response gives an instance with a null code, which isEmpty reports as empty.
     */
    public PromoCode(CodeResponse res, int index) {
        if (res != null) {
            this.code = res.getCode();
            this.value = String.valueOf(res.getBonus());
            this.until = convertFromString(res.getValidDate());
            this.remains = res.getTripsLeft();
            this.index = index;
            this.kind = res.getKind();
        } else {
            this.code = null;
            this.value = null;
            this.until = 0;
        }
    }

    /**
     * Parses the yyyyMMdd text, clears the time to midnight in the device's default zone, then
     * adds getTimeShift hours. If parse yields null, the calendar keeps the current moment, so the
     * result is today's midnight. Null, empty or unparsable text gives 0, which getUntilString
     * treats as no limit.
     */
    private long convertFromString(String string) {
        if (string == null || string.isEmpty()) return 0;
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat(UNTIL_IN_FMT, Locale.ENGLISH);
            Date date = format.parse(string);
            if (date != null) {
                cal.setTime(date);
            }
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.HOUR_OF_DAY, getTimeShift());
            return cal.getTimeInMillis();
        } catch (Exception ex) {
            ErrorLogger.getInstance().logException(ex);
            return 0;
        }
    }

    /**
     * Returns null for null or empty JSON or a missing Gson; parse errors thrown by Gson are not
     * caught here.
     */
    public static PromoCode fromGson(String promoJson, Gson gson) {
        PromoCode res = null;
        if (promoJson != null && !promoJson.isEmpty() && gson != null) {
            res = gson.fromJson(promoJson, PromoCode.class);
        }
        return res;
    }

    public static Comparator<PromoCode> getCodesComparator() {
        // Sorts by descending index: for indexes 5 and 2, comparing (5, 2) gives 2 - 5 = -3, which
        // places 5 first.
        return (o1, o2) -> o2.index - o1.index;
    }

    /**
     * Returns whole hours to add: the difference of the two zone offsets divided by 60 with
     * integer truncation, so a difference of 180 gives 3 and 90 gives 1. Returns 0 when either
     * zone is unknown or both are equal.
     */
    private int getTimeShift() {
        TaxophoneTimeZone serverTimeZone = TimeProvider.getInstance().getTimeZone();
        TaxophoneTimeZone currentTimeZone = TaxophoneTimeZone.CURRENT;
        if (serverTimeZone == null || currentTimeZone == null || serverTimeZone.equals(currentTimeZone)) {
            return 0;
        }
        return (currentTimeZone.getOffset() - serverTimeZone.getOffset()) / 60;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PromoCode code = (PromoCode) o;

        // An instance without a code equals only itself, which the identity check above catches.
        if (this.code != null) {
            return this.code.equalsIgnoreCase(code.code);
        }
        return false;
    }

    public String getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public String getKind() {
        return kind;
    }

    public int getLeft() {
        return remains;
    }

    public String getLeftString() {
        return String.valueOf(remains);
    }

    public double getNumberValue() {
        double val = 0;
        try {
            // A null or non-numeric value throws, is logged and leaves the result at 0.
            val = Double.parseDouble(value);
        } catch (Exception ex) {
            ErrorLogger.getInstance().logException(ex);
        }
        return val;
    }

    public long getUntil() {
        return until;
    }

    public String getUntilString() {
        String res = UNLIMITED;
        // Values of 0 or below return UNLIMITED; a positive time is formatted in the user's locale
        // and inserted into the localized string resource.
        if (until > 0) {
            res = String.format(
                    TaxophoneApplication.instance().getString(R.string.promocode_valid_until_fmt),
                    new SimpleDateFormat(UNTIL_OUT_FMT, LocaleProvider.getInstance().getLocale()).format(new Date(until))
            );
        }
        return res;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        if (code == null) return 0;
        int h = 0;
        for (int i = 0; i < code.length(); i++) {
            // Folds each character through upper then lower case, so codes that are equal under
            // equalsIgnoreCase get the same hash, as the equals contract requires.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
        }
        return h;
    }

    public boolean isEmpty() {
        return code == null || code.isEmpty();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRemains(int remains) {
        this.remains = remains;
    }

    public void setUntil(long until) {
        this.until = until;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toGson(Gson gson) {
        return gson != null ? gson.toJson(this) : null;
    }

    @NonNull
    @Override
    public String toString() {
        return "PromoCode{" +
                "code='" + code + '\'' +
                '}';
    }

}
