// Stand-in for RxPermissions (no registry serves RxPermissions): a small working replacement. Permissions already granted
// (ContextCompat.checkSelfPermission) are answered at once; the others are asked for with the system dialog through a
// headless fragment of the activity, and answered from its onRequestPermissionsResult.
package com.tbruyelle.rxpermissions3;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.AsyncSubject;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissionsStandIn";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Emits one Permission per name, in the order given; must be subscribed on the main thread. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> request(permissions));
    }

    private Observable<Permission> request(String[] permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> toRequest = new ArrayList<>();
        ResultFragment fragment = null;

        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(name, true, false)));
                continue;
            }
            if (fragment == null) {
                fragment = resultFragment();
            }
            AsyncSubject<Permission> answer = fragment.pending.get(name);
            if (answer == null) {
                answer = AsyncSubject.create();
                fragment.pending.put(name, answer);
                toRequest.add(name);
            }
            answers.add(answer);
        }

        if (!toRequest.isEmpty()) {
            fragment.requestPermissions(toRequest.toArray(new String[0]), REQUEST_CODE);
        }
        return Observable.concat(answers);
    }

    @SuppressWarnings("deprecation")
    private ResultFragment resultFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        ResultFragment fragment = (ResultFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ResultFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that receives the system's answer to a permission request. */
    @SuppressWarnings("deprecation")
    public static class ResultFragment extends Fragment {

        final Map<String, AsyncSubject<Permission>> pending = new HashMap<>();

        public ResultFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (permissions.length == 0) {
                // The request was interrupted: everything still waiting counts as denied.
                for (Map.Entry<String, AsyncSubject<Permission>> entry : new HashMap<>(pending).entrySet()) {
                    answer(entry.getKey(), false);
                }
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                answer(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        private void answer(String name, boolean granted) {
            AsyncSubject<Permission> answer = pending.remove(name);
            if (answer != null) {
                answer.onNext(new Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name)));
                answer.onComplete();
            }
        }
    }
}
