/*
 * Holds one entry of the special transport bundle history: its id, type, timezone, addresses,
 * comment, requirements, and start and finish times kept as ISO 8601 strings. The setters store
 * the raw strings. getStartTime and getEndTime pass them to DateUtils.parseIso8601 on each call,
 * so callers get Calendar values. @Keep tells the Android shrinking tools to keep the class and
 * its member names.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.DateUtils;

import java.util.Calendar;
import java.util.List;

@Keep
public class BundlesHistoryItem {

    private long id;

    /**
     * Stored only as text, so a malformed or null string reaches DateUtils.parseIso8601 only when
     * getStartTime or getEndTime is called, not when it is set.
     */
    private String startTimeIso8601Str;
    private String finishTimeIso8601Str;
    private int duration;

    private WorkType orderBundleType;

    private TaxophoneTimeZone departureTimezone;

    private List<AddressAfterCreating> addresses;

    private String comment;


    private List<Requirement> requirements;

    /**
     * Returns the first address, or null when the list is null or empty. Later addresses are
     * reached only through getAddresses.
     */
    public AddressAfterCreating getAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }

        return null;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this item.
     */
    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDuration() {
        return duration;
    }

    public Calendar getEndTime() {
        return DateUtils.parseIso8601(finishTimeIso8601Str);
    }

    public String getFinishTimeIso8601Str() {
        return finishTimeIso8601Str;
    }

    public long getId() {
        return id;
    }

    public WorkType getOrderBundleType() {
        return orderBundleType;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartTime() {
        return DateUtils.parseIso8601(startTimeIso8601Str);
    }

    public String getStartTimeIso8601Str() {
        return startTimeIso8601Str;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


    public void setFinishTimeIso8601Str(String finishTimeIso8601Str) {
        this.finishTimeIso8601Str = finishTimeIso8601Str;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderBundleType(WorkType orderBundleType) {
        this.orderBundleType = orderBundleType;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTimeIso8601Str(String startTimeIso8601Str) {
        this.startTimeIso8601Str = startTimeIso8601Str;
    }
}
