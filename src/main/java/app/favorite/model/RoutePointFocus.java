/*
 * Enumerates five focus values, including a departure variant with the entrance focused.
 */
package app.favorite.model;

public enum RoutePointFocus {
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE,
    FAVORITE
}
