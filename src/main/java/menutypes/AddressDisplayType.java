package menutypes;

/** Which address of the order the main screen is picking. */
public enum AddressDisplayType {
	SELECTING_DEPARTURE_ADDRESS,
	SELECTING_ARRIVAL_ADDRESS
}
