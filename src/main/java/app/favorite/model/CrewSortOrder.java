package app.favorite.model;

/** How the list of available crews is sorted. */
public enum CrewSortOrder {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
