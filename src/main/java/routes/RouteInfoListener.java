package routes;

/** Listens for the route of the order being followed; the crew screen tracks crews while one is set. */
public interface RouteInfoListener {
}
