// Stand-in for Yandex MapKit's Map (no registry serves MapKit): keeps the camera position, the map objects and the camera
// listeners. A move sets the camera at once; after the animation's duration the listeners hear of the final position and the
// move's callback is told whether the move finished (false when a later move replaced it). Nothing is rendered.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {

    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapWindow window;
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final CameraBounds cameraBounds = new CameraBounds();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), CameraBounds.MIN_ZOOM, 0f, 0f);
    private int moveCount;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean nightModeEnabled;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public CameraBounds getCameraBounds() {
        return cameraBounds;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null && !cameraListeners.contains(listener)) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        float zoom = Math.max(CameraBounds.MIN_ZOOM, Math.min(CameraBounds.MAX_ZOOM, position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        final int move = ++moveCount;
        long delayMillis = (animation == null) ? 0L : (long) (animation.getDuration() * 1000f);
        handler.postDelayed(() -> finishMove(move, callback), delayMillis);
    }

    /** The camera position that shows the geometry's bounding box inside the window's focus rect. */
    public CameraPosition cameraPosition(Geometry geometry) {
        return window.fit(geometry.getBoundingBox(), cameraPosition);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }

    private void finishMove(int move, CameraCallback callback) {
        boolean completed = (move == moveCount);
        if (completed) {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
            }
        }
        if (callback != null) {
            callback.onMoveFinished(completed);
        }
    }
}
