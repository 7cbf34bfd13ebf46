// Stand-in for the 2GIS SDK's CameraAnimatedMoveResult (no registry serves the 2GIS SDK): how an animated camera move ended.
package ru.dgis.sdk.map;

public enum CameraAnimatedMoveResult {
    FINISHED,
    INTERRUPTED
}
