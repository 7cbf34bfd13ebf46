package mapdata;

/** What the map view keeps of the data it last drew. */
public class MapDataCache {
}
