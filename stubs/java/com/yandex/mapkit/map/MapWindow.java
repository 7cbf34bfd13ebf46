// Stand-in for Yandex MapKit's MapWindow (no registry serves MapKit): the map's view area. Screen and world points are
// converted with a plain Web Mercator projection (256-dp tiles, no rotation or tilt) with the camera target at the centre of
// the focus rect (the whole view when none is set). Nothing is rendered.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {

    private static final double MAX_LATITUDE = 85.05112878;

    private final View view;
    private final Map map;
    private ScreenRect focusRect;
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    public void setFocusRect(ScreenRect focusRect) {
        this.focusRect = focusRect;
    }

    /**
     * The gesture focus point and its mode are only stored: the view here handles no gestures, and
     * screenToWorld and worldToScreen centre on the focus rect alone. MapKit instead zooms and
     * rotates around this point when the user pinches or twists.
     */
    public void setGestureFocusPoint(ScreenPoint gestureFocusPoint) {
        this.gestureFocusPoint = gestureFocusPoint;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode gestureFocusPointMode) {
        this.gestureFocusPointMode = gestureFocusPointMode;
    }

    /** The world point under a screen point, or null when it lies beyond the map's top or bottom edge. */
    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.getZoom());
        double x = mercatorX(camera.getTarget().getLongitude(), size) + screenPoint.getX() - focusCenterX();
        double y = mercatorY(camera.getTarget().getLatitude(), size) + screenPoint.getY() - focusCenterY();
        if (y < 0 || y > size) {
            return null;
        }
        return new Point(latitude(y, size), longitude(x, size));
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.getZoom());
        double dx = mercatorX(point.getLongitude(), size) - mercatorX(camera.getTarget().getLongitude(), size);
        double dy = mercatorY(point.getLatitude(), size) - mercatorY(camera.getTarget().getLatitude(), size);
        return new ScreenPoint((float) (focusCenterX() + dx), (float) (focusCenterY() + dy));
    }

    CameraPosition fit(BoundingBox box, CameraPosition current) {
        double size = worldSize(0);
        double x1 = mercatorX(box.getSouthWest().getLongitude(), size);
        double x2 = mercatorX(box.getNorthEast().getLongitude(), size);
        double y1 = mercatorY(box.getSouthWest().getLatitude(), size);
        double y2 = mercatorY(box.getNorthEast().getLatitude(), size);
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        double width = focusWidth();
        double height = focusHeight();

        float zoom;
        if (width <= 0 || height <= 0) {
            zoom = current.getZoom();
        } else if (dx == 0 && dy == 0) {
            zoom = CameraBounds.MAX_ZOOM;
        } else {
            double scale = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
            zoom = (float) (Math.log(scale) / Math.log(2));
        }
        zoom = Math.max(CameraBounds.MIN_ZOOM, Math.min(CameraBounds.MAX_ZOOM, zoom));

        Point center = new Point(latitude((y1 + y2) / 2, size), longitude((x1 + x2) / 2, size));
        return new CameraPosition(center, zoom, current.getAzimuth(), current.getTilt());
    }

    private double worldSize(float zoom) {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double focusLeft() {
        return focusRect != null ? focusRect.getTopLeft().getX() : 0;
    }

    private double focusTop() {
        return focusRect != null ? focusRect.getTopLeft().getY() : 0;
    }

    private double focusWidth() {
        return focusRect != null ? focusRect.getBottomRight().getX() - focusLeft() : view.getWidth();
    }

    private double focusHeight() {
        return focusRect != null ? focusRect.getBottomRight().getY() - focusTop() : view.getHeight();
    }

    private double focusCenterX() {
        return focusLeft() + focusWidth() / 2;
    }

    private double focusCenterY() {
        return focusTop() + focusHeight() / 2;
    }

    private static double mercatorX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    private static double mercatorY(double latitude, double size) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
    }

    private static double longitude(double x, double size) {
        double longitude = x / size * 360.0 - 180.0;
        return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    private static double latitude(double y, double size) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
    }
}
