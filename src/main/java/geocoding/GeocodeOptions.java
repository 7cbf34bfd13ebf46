package geocoding;

/** How an address found for a map position is treated. */
public interface GeocodeOptions {

    /** Whether the address is moved to the nearest entrance of the building. */
    boolean shouldRefineAddress();
}
