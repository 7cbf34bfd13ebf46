package app.favorite.model;

/** Where the payment options list is shown: the main screen, editing an order, or an order's finish. */
public enum OrderViewState {
    MAIN_SCREEN,
    ORDER_EDIT,
    FINISH_ORDER_SCREEN
}
