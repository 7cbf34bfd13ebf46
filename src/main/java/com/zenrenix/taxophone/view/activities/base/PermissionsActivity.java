/*
 * Requests runtime permissions through a PermissionRequester and turns each denial into a
 * snackbar. The snackbar text depends on whether the system would still show a rationale. The
 * requester is created in onCreate, so the request methods work only after onCreate has run. Every
 * message goes through showSnackbar, which dismisses the snackbar already held in the field before
 * showing a new one. showErrorById and showErrorMessage also need rootLayout to be set.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;

import bundles.BundleRequest;
import di.PermissionRequester;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Maybe;

public class PermissionsActivity extends MenuActivity {

    /**
     * The last snackbar shown; null before the first message.
     */
    @Nullable
    protected Snackbar snackbar;
    /**
     * The root for every permission snackbar; while it is null, those messages are skipped because
     * showSnackbar returns on a null root.
     */
    protected ConstraintLayout rootLayout;
    private PermissionRequester permissionRequester;

    /**
     * Location denials are handled as a side effect. The result is then passed on, so callers
     * learn whether the permission was granted.
     */
    protected Maybe createLocationPermissionRequest() {
        return permissionRequester.requestPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        ).doOnSuccess(this::handleLocationPermissionResult).toMaybe();
    }

    private void handleLocationPermissionResult(BundleRequest result) {
        // Only location results reach handleLocationDenied, which itself ignores granted results.
        if (result.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || result.permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            handleLocationDenied(result);
        }
    }

    protected Single<BundleRequest> createPermissionsRequest() {
        return getPermissionsToRequest().doOnSuccess(this::dispatchPermissionResult);
    }

    /**
     * The requested set depends on API level. Level 33 and up asks for location, notifications and
     * biometric; 28 to 32 asks for location, both storage permissions and biometric; below 28 asks
     * for location and storage only.
     */
    private Single<BundleRequest> getPermissionsToRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return permissionRequester.requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.USE_BIOMETRIC
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return permissionRequester.requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.USE_BIOMETRIC
            );
        } else {
            return permissionRequester.requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Each result is routed by permission name. Notification results are handled only on API 33
     * and up, storage results only below it, and biometric results get no message on any level.
     */
    private void dispatchPermissionResult(BundleRequest result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (result.permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || result.permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                handleLocationDenied(result);
            } else if (result.permission.equals(android.Manifest.permission.POST_NOTIFICATIONS)) {
                handleNotificationDenied(result);
            }
        } else {
            if (result.permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || result.permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                handleLocationDenied(result);
            } else if (result.permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || result.permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                handleStorageDenied(result);
            }
        }
    }

    /**
     * A granted result shows nothing. A denial with a rationale shows the denied text; otherwise
     * the never-ask-again text is shown. Both are formatted with the app name and shown as
     * critical. handleStorageDenied and handleNotificationDenied follow the same rule.
     */
    protected void handleLocationDenied(BundleRequest result) {
        if (result.granted) {
            return;
        }

        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    @Keep
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, so a request made before onCreate has no requester.
        permissionRequester = new PermissionRequester(this);
    }

    protected void handleStorageDenied(BundleRequest result) {
        if (result.granted) {
            return;
        }

        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    @Override
    protected Object getPaymentOptionsCallback() {
        return null;
    }

    protected void handleNotificationDenied(BundleRequest result) {
        if (result.granted) {
            return;
        }

        if (result.shouldShowRationale) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_notification_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_notification_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    public Maybe<Boolean> createContactsPermissionRequest() {
        // This request yields a bare boolean, so the rationale is asked of ActivityCompat directly
        // instead of being read from a BundleRequest.
        return permissionRequester.requestPermission(Manifest.permission.READ_CONTACTS)
                .doOnSuccess(grantedRaw -> handleContactsPermissionResult((boolean) grantedRaw))
                .toMaybe();
    }

    private void handleContactsPermissionResult(boolean granted) {
        if (granted) return;

        // A true rationale shows the denied text; false, as after never ask again, shows the
        // never-ask-again text.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name)), true);
        } else {
            showSnackbar(rootLayout, getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)), true);
        }
    }

    public void showErrorById(@StringRes int stringId) {
        if (rootLayout != null) {
            showMessageResource(rootLayout, stringId, false);
        }
    }

    protected void showMessageResource(View root, @StringRes int stringId, boolean critical) {
        // A zero resource id or a null root shows nothing.
        if (stringId == 0 || root == null) {
            return;
        }

        showSnackbar(root, getString(stringId), critical);
    }

    protected void showSnackbar(View root, String text, boolean critical) {
        // Null or empty text, or a null root, shows nothing and leaves any current snackbar in
        // place.
        if (text == null || text.isEmpty() || root == null) {
            return;
        }

        // The previous snackbar is dismissed first, so messages never stack.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Critical messages start as LENGTH_LONG and are then set to 4000 ms; the others use
        // LENGTH_SHORT.
        snackbar = Snackbar.make(root, text, critical ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);

        if (critical) {
            snackbar.setDuration(4000);
        }

        // The action button only dismisses the snackbar. White text of up to seven lines on a
        // black background leaves room for long messages.
        snackbar.setAction(R.string.app_error_dialog_btn, this::onErrorDialogButtonClick);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));
        View view = snackbar.getView();
        view.setBackgroundColor(Color.BLACK);
        TextView tv = view.findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setMaxLines(7);
        tv.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        snackbar.show();
    }

    private void onErrorDialogButtonClick(View v) {
        // Dismisses whatever snackbar the field holds at click time, which is the visible one
        // because each new snackbar replaces it.
        snackbar.dismiss();
    }

    public void showErrorMessage(String message) {
        if (rootLayout != null) {
            showSnackbar(rootLayout, message, false);
        }
    }
}
