package app.favorite.model;

/**
 * The state the order panel's container is in or is animating to: collapsed, expanded, fully
 * expanded, showing the crew selection, or showing the order status.
 */
public enum AnimatingContainerState {
    COLLAPSED,
    EXPANDED,
    MAXIMIZED,
    SELECTION,
    STATUS
}
