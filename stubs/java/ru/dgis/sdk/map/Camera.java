// Stand-in for the 2GIS SDK's Camera (no registry serves the 2GIS SDK): keeps the camera position. move() sets the
// position at once and, after the given duration, reports FINISHED, or INTERRUPTED when a later move or setPosition
// replaced it. Nothing is rendered.
package ru.dgis.sdk.map;

import android.os.Handler;
import android.os.Looper;

import ru.dgis.sdk.Duration;
import ru.dgis.sdk.Future;

public class Camera {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition position;
    private int moveCount;

    Camera(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getPosition() {
        return position;
    }

    public void setPosition(CameraPosition position) {
        moveCount++;
        this.position = position;
    }

    public Future<CameraAnimatedMoveResult> move(CameraPosition position, Duration duration, CameraAnimationType animationType) {
        final int move = ++moveCount;
        this.position = position;
        final Future<CameraAnimatedMoveResult> result = new Future<>();
        handler.postDelayed(
                () -> result.complete(move == moveCount ? CameraAnimatedMoveResult.FINISHED : CameraAnimatedMoveResult.INTERRUPTED),
                duration.inMilliseconds());
        return result;
    }
}
