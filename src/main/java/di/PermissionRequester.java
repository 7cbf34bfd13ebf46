package di;

import android.app.Activity;

import com.tbruyelle.rxpermissions3.Permission;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.List;

import bundles.BundleRequest;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

/**
 * Asks for runtime permissions through RxPermissions. The system dialog is started on the main
 * thread whatever thread the caller subscribes on.
 */
public class PermissionRequester {

    private final RxPermissions rxPermissions;

    public PermissionRequester(Activity activity) {
        this.rxPermissions = new RxPermissions(activity);
    }

    /**
     * Emits one result: the first permission that was refused, or, when all were granted, the
     * first permission's (granted) result.
     */
    public Single<BundleRequest> requestPermissions(String... permissions) {
        return rxPermissions.requestEach(permissions)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(PermissionRequester::toRequest)
                .toList()
                .map(PermissionRequester::firstRefusedOrFirst);
    }

    /**
     * Emits whether the one permission was granted.
     */
    public Single<Boolean> requestPermission(String permission) {
        return requestPermissions(permission).map(result -> result.granted);
    }

    private static BundleRequest toRequest(Permission permission) {
        return new BundleRequest(permission.name, permission.granted, permission.shouldShowRequestPermissionRationale);
    }

    private static BundleRequest firstRefusedOrFirst(List<BundleRequest> results) {
        for (BundleRequest result : results) {
            if (!result.granted) {
                return result;
            }
        }
        return results.get(0);
    }
}
