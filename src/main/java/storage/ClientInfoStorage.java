package storage;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import org.reactivestreams.Subscriber;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.BehaviorProcessor;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * A stream that values are pushed into. getInstance() is the app's store of the current client:
 * a late subscriber first gets the client saved last. create() gives a plain stream (such as the
 * text typed into an address field) that passes on only what is pushed after subscribing.
 */
public class ClientInfoStorage<T> extends Flowable<T> {

    private static ClientInfoStorage<ClientInfo> instance;

    private final FlowableProcessor<T> processor;

    private ClientInfoStorage(FlowableProcessor<T> processor) {
        this.processor = processor.toSerialized();
    }

    public static synchronized ClientInfoStorage<ClientInfo> getInstance() {
        if (instance == null) {
            instance = new ClientInfoStorage<>(BehaviorProcessor.create());
        }
        return instance;
    }

    public static <T> ClientInfoStorage<T> create() {
        return new ClientInfoStorage<>(PublishProcessor.create());
    }

    public void accept(T value) {
        processor.onNext(value);
    }

    /** Keeps the value as the latest and passes it to the subscribers. */
    public void save(T value) {
        processor.onNext(value);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        processor.subscribe(subscriber);
    }
}
