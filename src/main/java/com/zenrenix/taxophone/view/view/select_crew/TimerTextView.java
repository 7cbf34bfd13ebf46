/*
 * Counts down in a text view, one step per second. setActualDuration sets the starting value, and
 * startTimer runs an RxJava interval whose ticks each decrement that value and post it to the main
 * thread for display. The subscription disposes itself once the value drops below zero.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.ErrorLogger;
import org.reactivestreams.Publisher;

public class TimerTextView extends AppCompatTextView {

    private Disposable timerSubscription;
    private long actualDuration;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private long getCounter() {
        // Decrements before returning, so even the first tick shows one less than the starting
        // value.
        actualDuration--;
        return actualDuration;
    }

    private void setValue(long value) {
        // A negative value ends the countdown instead of being shown, so the last text left on
        // screen is 0.
        if (value < 0) {
            disposeTimer();
        } else {
            setText(String.valueOf(value));
        }
    }

    private Flowable<Long> createTickFlowable(long tick) {
        return Flowable.defer(this::createCounterFlowable);
    }

    private Publisher<Long> createCounterFlowable() {
        return Flowable.fromCallable(this::getCounter);
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }

    /**
     * Starts only when no timer is running and returns the new subscription; a second call while
     * it runs returns null. The first tick fires immediately, so a duration of 3 shows 2, 1 and 0
     * a second apart, and the next tick, -1, disposes the timer.
     */
    public Disposable startTimer() {
        if (timerSubscription == null) {
            timerSubscription = Flowable
                    .interval(0, 1000, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .flatMap(this::createTickFlowable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setValue, ErrorLogger.getInstance()::logError);
            return timerSubscription;
        }
        return null;
    }

    private void disposeTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }
}
