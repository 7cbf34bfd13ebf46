package settings;

import config.ConfigStore;

/**
 * What the operator lets the client enter as an address on the main menu: text typed in the search
 * field (kept as the address when nothing was picked from the list), and an order with no address
 * at all.
 */
public final class AddressInputSettings {

    private AddressInputSettings() {
    }

    /** Typed text may stand as the departure, or as a required destination. */
    public static boolean isTypedAddressAllowed() {
        return ConfigStore.getInstance().getBoolean("typed_address_allowed");
    }

    /** Typed text may stand as a destination that is not required. */
    public static boolean isTypedDestinationAllowed() {
        return ConfigStore.getInstance().getBoolean("typed_destination_allowed");
    }

    /** An address with no text and no point may be kept. */
    public static boolean isEmptyAddressAllowed() {
        return ConfigStore.getInstance().getBoolean("empty_address_allowed");
    }
}
