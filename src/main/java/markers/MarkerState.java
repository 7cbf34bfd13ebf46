package markers;

/** The state of the marker the user selected on the map. */
public class MarkerState {
}
