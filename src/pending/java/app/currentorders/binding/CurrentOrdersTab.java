package app.currentorders.binding;

import enums.EnumEntryList;
import enums.EnumEntriesFactory;

public enum CurrentOrdersTab {
    BUNDLES,
    ORDERS;

    /**
     * Built once from values() in declaration order: BUNDLES, then ORDERS.
     */
    private static final EnumEntryList entries = EnumEntriesFactory.create(values());
}
