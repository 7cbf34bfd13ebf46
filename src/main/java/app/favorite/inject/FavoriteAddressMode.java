/*
 * Enumerates four modes: address list, manual search, search on map and address editing.
 */
package app.favorite.inject;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum FavoriteAddressMode {
    ADDRESSES_LIST,
    SEARCH_MANUAL,
    SEARCH_ON_MAP,
    EDIT_ADDRESS;

    /**
     * Wraps values() in a Kotlin EnumEntries list once, at class initialisation.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(FavoriteAddressMode.values());

}
