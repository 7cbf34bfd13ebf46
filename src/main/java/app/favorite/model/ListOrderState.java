package app.favorite.model;

/** What the crew list of an order is showing. */
public enum ListOrderState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
