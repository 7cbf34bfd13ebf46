package com.zenrenix.taxophone.provider.special_transport_provider.models;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.order.OrderFacade;

import time.TimeProvider;

/**
 * Settings for a special transport order before it is sent. Addresses, departure address and
 * departure timezone are not stored here; they are read from the order facade's uncreated order on
 * every call.
 */
public class JaldaToOrderParams {

    // Сервреный ID
    private long serverId;

    // Примечание заказа
    private String comment;

    // Количество пассажиров
    private int passengerCount;

    // Бригада
    private CrewInfo crewInfo;

    // Уникальный идентификатор
    private UUID uuid;

    // Время подачи
    private Date sourceTime = TimeProvider.provide().dateForServer(new Date());

    // Тип заказа: на сейчас(true)/предварительный(false)
    private boolean sourceTimeIsNow = true;

    // Продолжительность заказа в часах.
    private int durationHours = 1;

    // Назначен ли заказ в бригаду
    private boolean assigned;

    // Признак пользовательской проверки заказа.
    private boolean customValidate = true;

    // Смещение в минутах от местного времени до UTC.
    private int offsetMinutes;
    private boolean routeByAddresses;

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public long getServerId() {
        return serverId;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewCount() {
        return crewCount;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Date getSourceTime() {
        // The setter stores the dateForServer form; this turns it back with dateFromServer and the
        // departure timezone. The initial new Date() is also stored in the dateForServer form.
        return TimeProvider.provide().dateFromServer(sourceTime, getDepartureTimezone()).getTime();
    }

    public String formatSourceTime() {
        // Gives 14 zero-padded digits: year, month, day, hour on a 24-hour clock, minute, second.
        // Locale.US keeps the digits ASCII.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(getSourceTime());
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return OrderFacade.facade().getUncreatedOrder().getDepartureTimezone();
    }

    private int crewCount;

    public boolean isAssigned() {
        return assigned;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setOffsetMinutes(int offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
    }

    public void setCrewCount(int crewCount) {
        this.crewCount = crewCount;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Stores the converted value, so getSourceTime always applies the reverse conversion on read.
     */
    public void setSourceTime(Date sourceTime) {
        this.sourceTime = TimeProvider.provide().dateForServer(sourceTime);
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public int getDurationHours() {
        return durationHours;
    }

    /**
     * No range check here; the request multiplies this by 60, and the default of 1 gives 60
     * minutes.
     */
    public void setDurationHours(int durationHours) {
        this.durationHours = durationHours;
    }

    /**
     * Raw list whose elements are AddressBeforeCreating; null when there is no uncreated order.
     */
    public List getAddresses() {
        UncreatedOrder order = OrderFacade.facade().getUncreatedOrder();
        return order != null ? order.getAddresses() : null;
    }

    /** The same addresses, typed. */
    @SuppressWarnings("unchecked")
    public List<AddressBeforeCreating> getAddresses2() {
        return (List<AddressBeforeCreating>) getAddresses();
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public AddressBeforeCreating getDepartureAddress() {
        UncreatedOrder order = OrderFacade.facade().getUncreatedOrder();
        return order != null ? order.getDepartureAddress() : null;
    }

    /**
     * False when there is no uncreated order or it has no addresses. Null entries are skipped and
     * do not count as missing coordinates.
     */
    public boolean allAddressesHaveCoordinates() {
        boolean allCoordinatesSet = true;

        List<AddressBeforeCreating> addresses = OrderFacade.facade().getUncreatedOrder() != null ?
                OrderFacade.facade().getUncreatedOrder().getAddresses() : null;

        if (addresses != null && !addresses.isEmpty()) {
            for (AddressBeforeCreating each : addresses) {
                if (each != null && !each.withCoordinates()) {
                    allCoordinatesSet = false;
                    break;
                }
            }

        } else {
            allCoordinatesSet = false;
        }


        return allCoordinatesSet;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public boolean isCustomValidate() {
        return customValidate;
    }

    public void setCustomValidate(boolean customValidate) {
        this.customValidate = customValidate;
    }

    // ---- the names the special transport manager uses for the same values ----

    public Date getDate() {
        return getSourceTime();
    }

    public void setDate(Date date) {
        setSourceTime(date);
    }

    public void setId(long id) {
        setServerId(id);
    }

    /** A draft has a chosen departure time rather than "now". */
    public void setDraft(boolean isDraft) {
        setSourceTimeIsNow(!isDraft);
    }

    public boolean isAvailable() {
        return !isSourceTimeIsNow();
    }

    public int getCount() {
        return getCrewCount();
    }

    public void setCount(int count) {
        setCrewCount(count);
    }

    public void setDuration(int duration) {
        setDurationHours(duration);
    }

    /** The duration the client typed in, in hours; 0 means none. */
    public void setLimit(int limit) {
        setDurationHours(limit);
    }

    public void setPriority(int priority) {
        setDurationHours(priority);
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        setCustomValidate(needCustomValidate);
    }

    /** Drafts ask the server for custom validation. */
    public boolean isEnabled() {
        return isCustomValidate();
    }

    /** A draft whose crew is assigned is ready to be sent. */
    public boolean isReady() {
        return isAssigned();
    }

    public void setRouteRequired(boolean routeRequired) {
        this.routeByAddresses = routeRequired;
    }

    /** The route is to be built along the addresses. */
    public boolean isRouteByAddresses() {
        return routeByAddresses;
    }

    public TaxophoneTimeZone getTimezone() {
        return getDepartureTimezone();
    }

    public AddressBeforeCreating getSourceAddress() {
        return getDepartureAddress();
    }

    // The chosen crew is kept in crewCount (crew id), serverId (car id) and passengerCount
    // (driver id), which the create request reads.

    public int getCrewId() {
        return getCrewCount();
    }

    public void setCrewId(int crewId) {
        setCrewCount(crewId);
    }

    public long getCarId() {
        return getServerId();
    }

    public void setCarId(long carId) {
        setServerId(carId);
    }

    public int getDriverId() {
        return getPassengerCount();
    }

    public void setDriverId(int driverId) {
        setPassengerCount(driverId);
    }
}
