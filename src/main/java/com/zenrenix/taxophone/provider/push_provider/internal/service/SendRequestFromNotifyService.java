/*
 * Handles a notification action for an order. onStartCommand reads the notification's data map and
 * id from the intent. requestOrder parses order_id and, for a positive id, makes sure a city is
 * known, loads the order, and finishes it with order_id and vtm_key. Results are published as true
 * or false on PushMessageHandler's state subject and the notification is removed. An
 * UnauthorizedException goes to restoreSession instead.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;

import location.LocationProvider;

import logging.ErrorLogger;

import app.order.OrderFacade;

import push.PushMessageHandler;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SendRequestFromNotifyService extends ResettableService {
    /**
     * Raw map taken from the push extra; its values are read as Strings.
     */
    private Map notifyData;
    private int notifyId;
    /**
     * Shared subject from PushMessageHandler, fetched once when the service object is created.
     */
    private final PublishSubject completionSubject = PushMessageHandler.getInstance().getStateSubject();

    /**
     * Completes after detectCity(true) when no city is set, or immediately otherwise; requestOrder
     * starts the order load only after it completes.
     */
    private Completable ensureLoggedIn() {
        if (TextUtils.isEmpty(LocationProvider.getInstance().getCity())) {
            return LocationProvider.getInstance().detectCity(true);
        }

        return Completable.complete();
    }

    /**
     * Returns 0 when the data or order_id is missing or not a number. For example, "42" gives 42,
     * "abc" is logged and gives 0, and "-5" gives -5. requestOrder treats any value below 1 as no
     * order.
     */
    private long parseOrderId() {
        long orderId;
        orderId = 0;
        if (notifyData != null && !notifyData.isEmpty()) {
            String orderIdStr = (String)notifyData.get("order_id");

            if (orderIdStr != null && !orderIdStr.isEmpty()) {
                try {
                    orderId = Long.parseLong(orderIdStr);
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().log(e);
                }
            }
        }
        return orderId;
    }

    /**
     * Unauthorized errors skip the false signal and the notification removal and go to
     * restoreSession, which can wipe data and restart the app.
     */
    private void handleError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            restoreSession();
        } else {
            if (completionSubject != null) {
                completionSubject.onNext(false);
            }
            ErrorLogger.getInstance().log(throwable);
            PushMessageHandler.getInstance().removeMessage(notifyId);
            stopSelf();
        }
    }

    /**
     * Steps run in order: remove the notification, finish the order, signal true, then stop.
     */
    private void onSuccess() {
        PushMessageHandler.getInstance().removeMessage(notifyId);
        finishOrderWithKey();

        if (completionSubject != null) {
            completionSubject.onNext(true);
        }

        stopSelf();
    }

    private void finishOrderWithKey() {
        if (this.notifyData != null && !this.notifyData.isEmpty()) {
            String id = (String) this.notifyData.get("order_id");
            String vtmKey = (String) this.notifyData.get("vtm_key");
            if (id != null && !id.isEmpty()) {
                OrderFacade.getInstance().finishOrder(id, vtmKey);
            }
        }
    }

    /**
     * Loads the order in the background and handles the result on the main thread. Without a
     * usable id, the notification is removed and the service stops without publishing to the
     * subject.
     */
    private void requestOrder() {

        long orderId = parseOrderId();
        if (orderId > 0) {
            disposables.add(ensureLoggedIn()
                    .andThen(OrderFacade.getInstance().loadOrder(orderId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSuccess, this::handleError)
            );
        } else {
            PushMessageHandler.getInstance().removeMessage(notifyId);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Disposes chains started here and by restoreSession, since both share the inherited
        // field.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With no intent or no extras, the fields keep their defaults, null data and id 0, so
        // requestOrder removes notification 0 and stops.
        if (intent != null) {
            BaseBundle extra = intent.getExtras();
            if (extra != null) {
                this.notifyData = (HashMap<String, String>)extra.get("com.zenrenix.taxophone.push_extra");
                // getInt returns 0 when the key is missing.
                this.notifyId = extra.getInt("NOTIFY ID");
            }
        }
        requestOrder();

        return START_NOT_STICKY;
    }
}
