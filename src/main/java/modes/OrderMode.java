package modes;

/** How the crew screen was opened: for a new order, for a new order with auto search, or for an existing order. */
public enum OrderMode {
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER,
    RESTORING_EXISTING_ORDER
}
