package relay;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * A stream that values are pushed into with accept(): each value goes to the observers subscribed
 * at that moment. It never ends and never fails, so a push after an error elsewhere still arrives.
 */
public final class AddressRelay<T> extends Observable<T> implements Consumer<T> {

    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    private AddressRelay() {
    }

    public static <T> AddressRelay<T> create() {
        return new AddressRelay<>();
    }

    @Override
    public void accept(T value) {
        subject.onNext(value);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }
}
