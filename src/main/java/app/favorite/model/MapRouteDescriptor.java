package app.favorite.model;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import markers.MapMarker;

/**
 * A line drawn on the map (an order's track, a crew's track, a bus route), kept as a map marker
 * whose id tells the kind of line. It holds the line's points, its colour and, for a bus route,
 * the route's id. The balanced track (the points thinned for drawing) comes first when there is
 * one; the plain points are the fallback.
 */
public class MapRouteDescriptor extends MapMarker {

    /** Line width on the map, px. */
    private static final float LINE_WIDTH = 4f * Resources.getSystem().getDisplayMetrics().density;

    private MapGeoPosition[] positions;
    private MapGeoPosition[] balancedTrack;
    private final int color;
    private long routeId;
    private String trackSource;
    private boolean animated;

    public MapRouteDescriptor(MapGeoPosition[] positions, int color, int id) {
        this.positions = positions;
        this.color = color;
        setId(id);
    }

    /** A line is no pin: the map draws it as a track (showTrackMarker), not as a marker. */
    @Override
    public boolean isVisible() {
        return false;
    }

    public MapGeoPosition[] getPositions() {
        return positions;
    }

    public void setPositions(MapGeoPosition[] positions) {
        this.positions = positions;
    }

    public MapGeoPosition[] getBalancedTrack() {
        return balancedTrack;
    }

    public MapGeoPosition[] getBalancedPositions() {
        return getBalancedTrack();
    }

    public MapGeoPosition[] getPrimaryRoute() {
        return getBalancedTrack();
    }

    public MapGeoPosition[] getFallbackRoute() {
        return getPositions();
    }

    /** Where a crew's track came from; null while the track is built from the order's points. */
    public String getTrackSource() {
        return trackSource;
    }

    public boolean isAnimated() {
        return animated;
    }

    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /** The route's own colour (a bus route's), 0 when none was given. */
    public int getRouteColor() {
        return color;
    }

    public int getBusRouteColor() {
        return getRouteColor();
    }

    /** The line's colour: the route's own, else the app's route colour. */
    public int getColor(Context context) {
        return color != 0 ? color : ContextCompat.getColor(context, R.color.route_color);
    }

    public int getCombinedColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    public int getCombinedSourceColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent_darken);
    }

    public int getArrivalColor(Context context) {
        return getCombinedSourceColor(context);
    }

    public float getWidth() {
        return LINE_WIDTH;
    }

    public float getLineWidth() {
        return getWidth();
    }

    /** The line width in whole pixels. */
    public int getStrokeWidth() {
        return Math.round(getWidth());
    }

    /** The width a highlighted line is doubled from. */
    public float getBaseWidth() {
        return getWidth();
    }
}
