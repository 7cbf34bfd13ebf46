package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

/** The server's answer to creating an order's attributes: the attributes it now holds for the order. */
public class AttributesResponse {

    @SerializedName("attributes")
    public List<Requirement> attributes;
}
