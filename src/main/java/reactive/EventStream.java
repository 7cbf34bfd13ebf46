package reactive;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observer;

/**
 * A stream of events: an Observable that passes on what its source emits. Observable's own
 * factories (interval, just ...) are reached through it as well.
 */
public class EventStream<T> extends Observable<T> {

    private final ObservableSource<T> source;

    public EventStream(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }
}
