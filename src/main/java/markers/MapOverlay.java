package markers;

/** An overlay drawn over the map for a route. */
public class MapOverlay {
}
