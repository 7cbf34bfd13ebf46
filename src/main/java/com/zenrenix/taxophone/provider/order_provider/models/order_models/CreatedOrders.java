package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import app.order.OrderFacade;

/** The client's created orders as the order facade holds them. */
public final class CreatedOrders {

    private static final CreatedOrders INSTANCE = new CreatedOrders();

    private CreatedOrders() {
    }

    public static CreatedOrders getInstance() {
        return INSTANCE;
    }

    /** The order being followed now, or null. */
    public CreatedOrder getActive() {
        return OrderFacade.getInstance().getActiveOrder();
    }
}
