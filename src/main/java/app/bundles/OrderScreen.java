/*
 * Fixed set of order screens, from the orders list to tips.
 */
package app.bundles;

public enum OrderScreen {
    ORDERS_LIST,
    ORDER_DETAIL,
    ORDER_TRACK,
    ORDER_CHAT,
    ORDER_CHAT_MAP,
    ORDER_FEEDBACK,
    ORDER_COMMENT,
    ORDER_TIPS
}
