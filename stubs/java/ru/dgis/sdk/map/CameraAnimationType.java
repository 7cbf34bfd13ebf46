// Stand-in for the 2GIS SDK's CameraAnimationType (no registry serves the 2GIS SDK).
package ru.dgis.sdk.map;

public enum CameraAnimationType {
    LINEAR
}
