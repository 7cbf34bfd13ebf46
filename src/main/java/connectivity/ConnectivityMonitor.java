/*
 * Tracks whether the app treats the network as usable, judging by the outcome of API calls. A
 * timeout, unknown host or refused connection, or any non-2xx response, sets ApiClient's
 * network-error flag (true only with a valid session) and switches NetworkStatus off. The
 * monitor's own active flag is cleared by deactivate and restored by scheduleActivate through a
 * one-shot two-second timer. Each change of that flag is pushed to subscribers of the state
 * observable. The timer lives in timeoutTask, which every method touching it guards with the
 * instance lock.
 */
package connectivity;

import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import app.geo.FeatureFlags;

import api.ApiClient;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Completable;

import relay.AddressRelay;

import io.reactivex.rxjava3.disposables.Disposable;

import location.LocationProvider;

import retrofit2.Response;

import network.NetworkStatus;

public class ConnectivityMonitor {
    /**
     * volatile so the double-checked locking in getInstance hands every thread a fully constructed
     * instance.
     */
    private static volatile ConnectivityMonitor _instance = null;

    private final AddressRelay<Boolean> stateSubject = AddressRelay.create();
    /**
     * Starts true and is read without locking by the request callbacks, so volatile keeps changes
     * visible across threads.
     */
    private volatile boolean active = true;
    /**
     * The pending reactivation timer, or null when none is scheduled.
     */
    private Disposable timeoutTask;

    public static ConnectivityMonitor getInstance() {
        if (_instance == null) {
            synchronized (ConnectivityMonitor.class) {
                if (_instance == null) {
                    _instance = new ConnectivityMonitor();
                }
            }
        }
        return _instance;
    }

    public Observable<Boolean> getStateObservable() {
        return stateSubject;
    }

    public boolean isActive() {
        return active;
    }

    private boolean isSessionValid() {
        boolean hasAuth = hasAuthToken();

        return hasAuth && LocationProvider.getInstance().hasLocation();
    }

    public void onRequestFailure(Throwable t) {
        // Nothing is recorded in offline mode or while deactivated.
        if (ApiClient.getInstance().isOfflineMode() || !active) {
            return;
        }

        // Only these three exception types count; any other throwable leaves hasError false, which
        // then resets ApiClient's network-error flag to false.
        boolean hasError = t instanceof SocketTimeoutException ||
                t instanceof UnknownHostException ||
                t instanceof ConnectException;

        boolean authenticated = hasError && isSessionValid();

        ApiClient.getInstance().setNetworkError(authenticated);

        // NetworkStatus is only ever switched off here, never back on.
        if (hasError && NetworkStatus.getInstance().isEnabled()) {
            NetworkStatus.getInstance().setEnabled(false);
        }
    }

    public void scheduleActivate() {
        // An active monitor needs nothing; a second call while a timer is pending restarts the
        // two-second wait, because scheduleDelayedCallback disposes the old timer.
        if (!active) {
            scheduleDelayedCallback(this::activate);
        }
    }

    public synchronized void deactivate() {
        if (active) {
            active = false;
            stateSubject.accept(false);
        }

        // Cancelling the timer here stops an already scheduled activate from undoing the
        // deactivation.
        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }
    }

    public void onResponse(Response response) {
        if (response == null || ApiClient.getInstance().isOfflineMode() || !active) {
            return;
        }

        int responseCode = response.code();

        // Any status outside 200–299 counts as an error, e.g. 304 or 404; 200 or 204 clear the
        // flag.
        boolean hasError = responseCode < 200 || responseCode >= 300;

        boolean authenticated = hasError && isSessionValid();

        ApiClient.getInstance().setNetworkError(authenticated);

        if (hasError && NetworkStatus.getInstance().isEnabled()) {
            NetworkStatus.getInstance().setEnabled(false);
        }
    }

    private boolean hasAuthToken() {
        // A non-empty city name from FeatureFlags is what counts as an auth token here.
        String token = FeatureFlags.getInstance().getCityName();

        return token != null && !token.isEmpty();
    }

    private void activate() {
        if (!active) {
            active = true;
            stateSubject.accept(true);
        }
    }

    private synchronized void completeCallback(BaseActivity.Callback callback) {
        // The callback runs only while its timer is still recorded, so a completion arriving after
        // deactivate has nulled timeoutTask is dropped.
        if (callback != null && timeoutTask != null) {
            callback.onDone();
        }

        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }
    }

    private synchronized void onTimerError(Throwable e) {
        // A timer failure is logged and the task dropped, so activate does not run.
        ErrorLogger.getInstance().logException(e);

        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }
    }

    // Runs the callback once after a 2 second delay
    private synchronized void scheduleDelayedCallback(BaseActivity.Callback callback) {
        // Any earlier timer is cancelled first, so at most one delayed callback is pending.
        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }

        // The timer and its callback both run on the io scheduler, so activate and the state
        // emission happen off the caller's thread.
        timeoutTask = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(() -> completeCallback(callback),
                        this::onTimerError);
    }
}
