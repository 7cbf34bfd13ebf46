package com.zenrenix.taxophone.provider.time_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

/** A time zone as the server gives it: the offset from UTC in minutes. */
@Keep
public class TaxophoneTimeZone {

    /** The device's zone now. */
    public static final TaxophoneTimeZone CURRENT =
            new TaxophoneTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

    @SerializedName("offset")
    private int offset;

    public TaxophoneTimeZone(int offset) {
        this.offset = offset;
    }

    /** Minutes east of UTC. */
    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaxophoneTimeZone && ((TaxophoneTimeZone) o).offset == offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }
}
