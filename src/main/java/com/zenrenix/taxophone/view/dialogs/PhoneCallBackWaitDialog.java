/*
 * Shows a once-per-second countdown of the remaining wait time before an automatic call, read as a
 * string from LocationProvider for either the driver or the dispatcher depending on the dialog's
 * Type. onCreateView wires the views and starts an Rx timer whose subscription and every emission
 * re-read the wait time on the main thread and either format it into the message or, on "00:00" or
 * an empty string, end the wait. The timer's Disposable lives in timerSubscription and is released
 * by cancelTimer from both the finish path and onDismiss. onDismiss then reports the dialog's type
 * to the optional Listener, whether the dialog closed by the button, by the countdown finishing or
 * by any other dismissal.
 */
package com.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import io.reactivex.rxjava3.schedulers.Timed;

import reactive.EventStream;

import dialogs.BaseDialogFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import location.LocationProvider;

public class PhoneCallBackWaitDialog extends BaseDialogFragment {
    /**
     * DRIVER selects the driver wait time; DISPATCHER and NONE both fall to the dispatcher path in
     * startCountdown.
     */
    @Keep
    public enum Type {
        NONE, DRIVER, DISPATCHER
    }

    /**
     * Receives the dialog's type from onDismiss, once per dismissal, regardless of what caused it.
     */
    @Keep
    public interface Listener {
        void onEnd(Type type);
    }

    /**
     * Stays NONE when the no-arg constructor is used, which sends the countdown down the
     * dispatcher path.
     */
    private Type type = Type.NONE;
    private Listener listener;
    private TextView messageView;
    private Disposable timerSubscription;

    /**
     * An instance built this way has no listener, so onDismiss skips onEnd, and its type is NONE.
     */
    public PhoneCallBackWaitDialog() {}

    public PhoneCallBackWaitDialog(Type type, Listener listener) {
        this.type = type;
        this.listener = listener;
    }

    /**
     * The interval is 1000 ms and timeInterval only wraps each value, whose timing is ignored
     * later. observeOn moves handling to the main thread because every handler writes to
     * messageView. doOnSubscribe runs one update immediately, so the message appears without
     * waiting a second, and it stores the upstream Disposable so that cancelTimer works even if
     * that first update already finishes the wait, before subscribe returns and its result is
     * assigned.
     */
    private void subscribeDispatcherTimer() {
        timerSubscription =
                EventStream.interval(
                                1000L,
                                TimeUnit.MILLISECONDS)
                        .timeInterval()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> onDispatcherTick(disposable))
                        .subscribe(
                                timerResult -> onDispatcherResult(timerResult),
                                error -> onDispatcherError(error));
    }

    /**
     * Same pipeline as the dispatcher timer, differing only in which countdown and error handlers
     * it calls.
     */
    private void subscribeDriverTimer() {
        timerSubscription =
                EventStream.interval(
                                1000L,
                                TimeUnit.MILLISECONDS)
                        .timeInterval()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> onDriverTick(disposable))
                        .subscribe(
                                timerResult -> onDriverResult(timerResult),
                                error -> onDriverError(error));
    }

    /**
     * Despite its name this runs once, at subscription, not on each tick.
     */
    private void onDispatcherTick(Disposable disposable) {
        timerSubscription = disposable;
        updateDispatcherCountdown();
    }

    private void onDriverTick(Disposable disposable) {
        timerSubscription = disposable;
        updateDriverCountdown();
    }

    /**
     * The Timed value is unused; each emission just triggers a fresh read of the wait time.
     */
    private void onDriverResult(Timed timerResult) {
        updateDriverCountdown();
    }

    /**
     * After onError the Rx stream terminates, so the countdown stops here and the message keeps
     * the fixed error string until the dialog closes.
     */
    private void onDriverError(Throwable error){
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().logError(error);
    }

    private void onDispatcherResult(Timed timerResult) {
        updateDispatcherCountdown();
    }

    private void onDispatcherError(Throwable error){
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * The getContext() guard skips ticks after the dialog is detached, since getString needs a
     * context. On finish, this path cancels the timer itself before dismissing, since onDismiss
     * does not run for a dialog that has not been shown yet.
     */
    private void updateDispatcherCountdown() {
        if(getContext() != null) {
            String timeUntilAutoCall = LocationProvider.getInstance().getDispatcherWaitTime();
            // Either value ends the wait. For example "01:30" is shown in the message and re-read
            // a second later, while "00:00" runs the finish branch once.
            if (timeUntilAutoCall.equals("00:00") || timeUntilAutoCall.isEmpty()) {
                cancelTimer();
                // Clears the countdown text so no stale time remains visible while the dismissal
                // is pending.
                messageView.setText(null);
                LocationProvider.getInstance().onDispatcherWaitFinished();
                if (getDialog() != null) {
                    // Dismissing leads to onDismiss, which calls cancelTimer again (a no-op by
                    // then) and notifies the listener.
                    getDialog().dismiss();
                }
            } else {
                // The wait string is inserted as the format argument of the message resource.
                String msg = getContext()
                        .getString(R.string.dialog_phone_call_back_wait_msg, timeUntilAutoCall);

                messageView.setText(msg);
            }
        }
    }

    /**
     * Same as the dispatcher version; the timer is cancelled first. This stops later ticks
     * from repeating the finish handling while the dismissal is pending.
     */
    private void updateDriverCountdown() {
        if(getContext() != null) {
            String timeUntilAutoCall = LocationProvider.getInstance().getDriverWaitTime();
            if (timeUntilAutoCall.equals("00:00") || timeUntilAutoCall.isEmpty()) {
                cancelTimer();
                messageView.setText(null);
                // The driver path reports completion through onDriverWaitFinished instead of the
                // dispatcher callback.
                LocationProvider.getInstance().onDriverWaitFinished();
                if (getDialog() != null) {
                    getDialog().dismiss();
                }

            } else {
                String msg = getContext()
                        .getString(R.string.dialog_phone_call_back_wait_msg, timeUntilAutoCall);
                messageView.setText(msg);
            }
        }
    }

    // Refreshes the remaining wait time once a second
    private void startCountdown() {
        // messageView is set by initViews, which onCreateView runs first; without it no timer
        // starts, since every tick writes to that view.
        if (messageView != null) {
            if (type == Type.DRIVER) subscribeDriverTimer();
            else subscribeDispatcherTimer();
        }
    }

    /**
     * Nulling the field makes repeated calls harmless, for example the finish path followed by
     * onDismiss.
     */
    private void cancelTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    /**
     * The title and button labels come from fixed string resources; only the message text changes
     * over time.
     */
    private void initViews(View view) {
        ((TextView) view.findViewById(R.id.phone_call_back_title))
                        .setText(R.string.dialog_alert_title);
        messageView = view.findViewById(R.id.phone_call_back_msg);
        TextView positiveBtn = view.findViewById(R.id.phone_call_back_positive_btn);
        positiveBtn.setText(R.string.app_error_dialog_btn);
        positiveBtn.setOnClickListener(this::onPositiveClick);
    }

    /**
     * Dismissing here triggers onDismiss, so the timer is cancelled and the listener gets its
     * onEnd call.
     */
    private void onPositiveClick(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.dialog_phone_call_back_wait, container, false);
        if (getDialog() != null) {
            // A window feature has to be requested before the dialog's content is set, which
            // happens after this view is returned.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        initViews(view);
        // Starting here means the first synchronous update already finds messageView assigned.
        startCountdown();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The timer is cancelled before the listener runs, so no tick can update the view or
        // finish the wait after dismissal.
        cancelTimer();
        if (listener != null) {
            listener.onEnd(type);
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow()
                            .getAttributes();
            // Width is 90% of the screen width, truncated to int; for example 1080 px gives 972
            // px.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // A transparent window background lets the layout's own background define the dialog's
            // visible shape.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
