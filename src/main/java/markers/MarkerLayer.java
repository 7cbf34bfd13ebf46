package markers;

/** A group of markers the map view keeps on one layer (crews, addresses, stops, ...). */
public class MarkerLayer {
}
