package app.favorite.model;

public class MapRouteDescriptor {
}
