package com.zenrenix.taxophone.view.view.main_menu;

/**
 * A view of the orders of one type: the simple (taxi) orders, or the special transport orders.
 */
public interface OrderTypeView {

    enum OrderType {
        SIMPLE_ORDERS,
        SPECIAL_ORDERS
    }

    void setWorkMode(OrderType orderType);
}
