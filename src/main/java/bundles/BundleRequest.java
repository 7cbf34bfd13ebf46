package bundles;

import java.util.List;

/**
 * The answer to a runtime permission request: the permission's name, whether it was granted, and
 * whether the system would still show its rationale (false after "never ask again").
 */
public class BundleRequest {

    public final String permission;
    public final boolean granted;
    public final boolean shouldShowRationale;

    public BundleRequest(String permission, boolean granted, boolean shouldShowRationale) {
        this.permission = permission;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRationale;
    }

    /**
     * One answer for several: names joined with ", ", granted only if every one was granted, and
     * the rationale shown if any of them would show it. An empty list gives an empty name, granted.
     */
    public BundleRequest(List<BundleRequest> requests) {
        StringBuilder names = new StringBuilder();
        boolean allGranted = true;
        boolean anyRationale = false;
        for (BundleRequest request : requests) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(request.permission);
            allGranted &= request.granted;
            anyRationale |= request.shouldShowRationale;
        }
        this.permission = names.toString();
        this.granted = allGranted;
        this.shouldShowRationale = anyRationale;
    }
}
