package markers;

/** The layer an order route is drawn on. */
public class PolylineLayer {
}
