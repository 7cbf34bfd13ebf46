package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import java.util.ArrayList;
import java.util.List;

import app.melmeza.JaldaToOrderManager;

/**
 * Body of the request that creates an order bundle: who orders, the route, when, the work type
 * selected with its duration in hours, and the machines chosen (the attributes are added to the
 * JSON afterwards).
 */
@Keep
public class CreateOrderBundleRequest {

    /** Sent as an attribute's value to say the client left it unset. */
    public static final String NULL_VALUE = "null";

    @SerializedName("client_id")
    private int clientId;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("is_prior")
    private boolean prior;
    @SerializedName("comment")
    private String comment;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("type_id")
    private Integer typeId;
    @SerializedName("duration")
    private int duration;
    @SerializedName("transport_items")
    private List<TransportItem> transportItems;

    public CreateOrderBundleRequest(UncreatedOrder order, CarsForOrderBundle cars, ClientInfo client) {
        if (client != null) {
            clientId = client.getId();
        }
        if (order != null) {
            for (AddressBeforeCreating address : order.getAddresses()) {
                if (address != null) {
                    addresses.add(new AddressAfterCreating(address, true));
                }
            }
            sourceTime = order.getSourceTime();
            prior = order.isPrior();
            comment = order.getComment();
        }
        if (cars != null) {
            startTime = cars.getStartTimeFromTM();
            transportItems = cars.getTransportItems();
        }
        WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        if (workType != null) {
            typeId = workType.getId();
            duration = workType.getDuration();
        }
    }
}
