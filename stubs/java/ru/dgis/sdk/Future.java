// Stand-in for the 2GIS SDK's Future (no registry serves the 2GIS SDK): a result that arrives later; callbacks given to
// onResult run once it is there (at once if it already is).
package ru.dgis.sdk;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Future<T> {

    private final List<Function1<? super T, Unit>> callbacks = new ArrayList<>();
    private boolean done;
    private T result;

    public Future() {
    }

    public void onResult(Function1<? super T, Unit> callback) {
        if (done) {
            callback.invoke(result);
        } else {
            callbacks.add(callback);
        }
    }

    public void complete(T value) {
        if (done) {
            return;
        }
        done = true;
        result = value;
        for (Function1<? super T, Unit> callback : new ArrayList<>(callbacks)) {
            callback.invoke(value);
        }
        callbacks.clear();
    }
}
