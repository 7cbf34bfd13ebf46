package com.zenrenix.taxophone.provider.order_provider.models.address_models;

/** The place of an address in an order's route. */
public enum AddressIndex {
    DEPARTURE(0),
    ARRIVAL(1);

    private final int value;

    AddressIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
