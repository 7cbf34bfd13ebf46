/*
 * Enumerates six named button styles, ACCENT through GRAY, carrying no data.
 */
package app.favorite.model;

public enum ButtonStyle {
    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT,
    WHITE,
    CLEAR,
    GRAY
}
