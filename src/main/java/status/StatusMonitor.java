package status;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import timeout.TimeoutPolicy;

/**
 * Watches the client's status on the main screen: the number of unread news of the operator in the
 * current city, read again every POLL_SECONDS and passed on when it changes. The main screen shows
 * its news mark while the number is above zero.
 */
public class StatusMonitor {

    private static final long POLL_SECONDS = 30L;

    private static StatusMonitor instance;

    public static synchronized StatusMonitor getInstance() {
        if (instance == null) {
            instance = new StatusMonitor();
        }
        return instance;
    }

    public Observable<Integer> observeStatus() {
        return Observable.interval(0L, POLL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> (int) TimeoutPolicy.getInstance()
                        .getUnreadNewsCount(LocationProvider.getInstance().getCurrentCity()))
                .distinctUntilChanged();
    }
}
