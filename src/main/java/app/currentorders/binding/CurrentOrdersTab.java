/*
 * Two current-orders tabs: BUNDLES has ordinal 0 and ORDERS ordinal 1.
 */
package app.currentorders.binding;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CurrentOrdersTab {
    BUNDLES,
    ORDERS;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
