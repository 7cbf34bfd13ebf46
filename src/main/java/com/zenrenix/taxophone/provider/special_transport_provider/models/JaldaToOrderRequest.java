/*
 * Builds the JSON body sent to create a special transport order from a JaldaToOrderParams. The
 * constructor copies the time, comment and duration, turns each non-null address into an
 * AddressAfterCreating after trimming it, and adds the location key and the current client id. The
 * crew, car, driver, crew group and validation flag are not read from params. They are left for
 * the setters to fill in after construction.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.CollectionUtils;

import app.client.ClientInfoRepository;

import java.util.ArrayList;
import java.util.List;

import time.TimeProvider;

import location.LocationProvider;

/**
 * Тело запроса создания заказа на спецтранспорт.
 */
public class JaldaToOrderRequest {

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName("comment")
    private String comment;

    @SerializedName("duration_minutes")
    private int durationMinutes;

    /**
     * crewId, driverId and carId are boxed so they stay null until a setter runs, and Gson leaves
     * null fields out of the JSON by default.
     */
    @SerializedName("crew_id")
    private Integer crewId;

    @SerializedName("crew_group")
    private int crewGroup;

    /**
     * Stays true unless setNeedCustomValidate is called, because the constructor does not copy it
     * from params.
     */
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    @SerializedName("vtm_key")
    private String vtmKey;

    @SerializedName("driver_id")
    private Integer driverId;

    @SerializedName("car_id")
    private Long carId;

    @SerializedName("client_id")
    private int clientId;

    public JaldaToOrderRequest(JaldaToOrderParams params) {
        sourceTime = formatSourceTime(params);
        sourceTimeIsNow = params.isSourceTimeIsNow();
        comment = params.getComment();
        // Converts the params' hours to minutes: the default of 1 hour gives 60, 2 gives 120 and 0
        // gives 0.
        durationMinutes = 60 * params.getDurationHours();

        List<AddressBeforeCreating> sourceAddresses = params.getAddresses();
        // With no addresses the list stays the empty one made at the field, never null.
        if (!CollectionUtils.isNullOrEmpty(sourceAddresses)) {
            // Counts only non-null addresses, so the first non-null address keeps its entrance,
            // apartment and comment, and every later one loses them.
            int counter = 0;
            for (AddressBeforeCreating address : sourceAddresses) {
                if (address != null) {
                    // These setters change the address objects returned by params.getAddresses(),
                    // not copies made here.
                    address.setPoi(null);
                    // Подъезд, квартира и комментарий остаются только у первого адреса
                    if (counter > 0) {
                        address.setEntranceNumber(null);
                        address.setApartmentNumber(null);
                        address.setComment(null);
                    }

                    if (address.getTmAddress() != null) {
                        if (address.getTmAddress().contains("**")) {
                            // Collapses each run of two or more asterisks into one, so "a***b"
                            // becomes "a*b".
                            address.setTmAddress(address.getTmAddress().replaceAll("\\*{2,}", "*"));
                        }
                    }

                    AddressAfterCreating addressAfterCreation = new AddressAfterCreating(address, true);

                    // The same collapse is applied to the converted object's value, whatever the
                    // conversion put there.
                    if (addressAfterCreation.getTmAddress() != null && addressAfterCreation.getTmAddress().contains("**")) {
                        addressAfterCreation.setTmAddress(addressAfterCreation.getTmAddress().replaceAll("\\*{2,}", "*"));
                    }

                    addresses.add(addressAfterCreation);

                    counter++;
                }
            }
        }

        vtmKey = LocationProvider.provide().getVtmKey();
        final ClientInfo currentClient = ClientInfoRepository.repository().getCurrentClient();
        // Sends 0 when there is no current client.
        clientId = currentClient != null ? currentClient.getId() : 0;
    }

    private String formatSourceTime(JaldaToOrderParams params) {
        return TimeProvider.provide().formatTimeInTaxophoneTimeZone(params, true);
    }

    public void setNeedCustomValidate(boolean customValidate) {
        this.needCustomValidate = customValidate;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(Integer crewId) {
        this.crewId = crewId;
    }
}
