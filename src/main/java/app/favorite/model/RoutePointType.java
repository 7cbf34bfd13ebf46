/*
 * Enumerates five route point roles, from DEPARTURE through FAVORITE.
 */
package app.favorite.model;

public enum RoutePointType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    STOP,
    FAVORITE
}
