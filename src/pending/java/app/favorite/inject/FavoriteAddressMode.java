package app.favorite.inject;

import yj.a_2;

import yj.b_2;

public enum FavoriteAddressMode {
    ADDRESSES_LIST,
    SEARCH_MANUAL,
    SEARCH_ON_MAP,
    EDIT_ADDRESS;

    /**
     * Built once from values(), so it follows declaration order.
     */
    private static final a_2 entries = b_2.a(FavoriteAddressMode.values());

}
