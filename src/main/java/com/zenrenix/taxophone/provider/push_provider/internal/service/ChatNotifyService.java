/*
 * Sends a chat reply, typed directly into a push notification, to the driver of an order.
 * onStartCommand reads the push data map and notification id from the intent, then the reply text
 * from RemoteInput. sendMessage cancels the notification, builds a client-to-driver message and
 * runs one chain: ensure a location, send, wait a second, mark read, store the returned list, load
 * newer messages. Success confirms messages and emits true on the client status subject; an
 * unauthorized error goes to restoreSession. Any other error emits false and is logged, and every
 * path except restoreSession ends in stopSelf.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.order.OrderFacade;

import push.PushMessageHandler;

import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import location.LocationProvider;

import logging.ErrorLogger;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class ChatNotifyService extends ResettableService {

    /**
     * Taken from PushMessageHandler; it receives true after a successful send and false after a
     * failure other than an unauthorized one.
     */
    private final PublishSubject statusSubject;
    private Map messageData;
    private Disposable subscription;
    private int notificationId;
    /**
     * Set partway through the chain by setMessages; getLastMessageId reads its last element.
     */
    private List<ChatMessage> messages;

    public ChatNotifyService() {
        statusSubject = PushMessageHandler.getInstance().getClientSubject();
    }

    private void sendMessage(CharSequence text) {
        cancelNotification();
        if (text != null) {
            long orderId = getOrderId();
            String vtmKey = getVtmKey();
            ChatMessage messageToSend = createChatMessage(text.toString());
            // The work mode is switched before the checks below, so it changes even when nothing
            // is sent.
            OrderFacade.getInstance().setWorkMode(ChatView.WorkMode.STATE);

            if (messageToSend != null && orderId > 0) {
                // After sending, delay holds the result for one second before the read-marking
                // call. doOnSuccess must store the list before the next flatMap, because
                // fetchMessagesSince ignores its argument and reads that stored list through
                // getLastMessageId.
                subscription = prepareRequest()
                        .andThen(OrderFacade.getInstance().sendChatMessage(messageToSend, orderId, vtmKey))
                        .subscribeOn(Schedulers.io())
                        .delay(1, TimeUnit.SECONDS)
                        .flatMap(result -> fetchHistory(orderId, (Boolean) result))
                        .doOnSuccess(result -> setMessages((List) result))
                        .flatMap(result -> fetchMessagesSince(orderId, (List<ChatMessage>) result))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onSendSuccess((Long) result),
                                throwable -> onSendError((Throwable) throwable)
                        );
            } else {
                // Reached when the text is empty or when order_id is missing, unparsable or not
                // positive.
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    private ChatMessage createChatMessage(String chatText) {
        ChatMessage message = null;
        if (chatText != null && !chatText.isEmpty()) {
            message = new ChatMessage(chatText.trim());
            message.setStatus(ChatMessage.Status.SENDING);
            // Random id for the outgoing message, drawn by NumberUtils.randomInt with bounds 0 and
            // Integer.MAX_VALUE - 1.
            message.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
            message.setSenderType(ChatMessage.SenderType.CLIENT);
            message.setReceiverType(ChatMessage.SenderType.DRIVER);

            TaxophoneTimeZone timeZone = OrderFacade.getInstance().getOrderTimeZone();
            // Without an order time zone, the message time is left unset.
            if (timeZone != null) {
                message.setTime(DateUtils.convertTime(new Date(), timeZone));
            }
        }
        return message;
    }

    private long getLastMessageId() {
        if (messages != null && !messages.isEmpty()) {
            ChatMessage message = messages.get(messages.size() - 1);
            return message.getId();
        }
        // Gives -1 when no list is stored, so loadMessagesSince then receives -1 as the starting
        // id.
        return -1;
    }

    private Completable prepareRequest() {
        String provider = LocationProvider.getInstance().getProvider();
        // A fresh location is requested before sending only when no location provider is known;
        // otherwise the chain starts at once.
        if (TextUtils.isEmpty(provider)) {
            return LocationProvider.getInstance().requestLocation(true);
        }
        return Completable.complete();
    }

    private SingleSource fetchMessagesSince(long orderId, List<ChatMessage> messages) {
        return OrderFacade.getInstance().loadMessagesSince(getLastMessageId(), orderId);
    }

    private void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    /**
     * Ignores the send result and returns the read-marking request for the order.
     */
    private static SingleSource fetchHistory(long orderId, Boolean result) {
        return OrderFacade.getInstance().markMessageRead(orderId);
    }

    private CharSequence extractMessage(Intent intent) {
        CharSequence result = null;

        if (intent != null) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                result = remoteInput.getCharSequence("MESSAGE_TO_DRIVER");
            }
        }

        return result;
    }

    private long getOrderId() {
        long orderId = 0;

        if (messageData != null && !messageData.isEmpty()) {
            // The push data holds values as strings: an order_id of 42 as text gives 42, while
            // missing or non-numeric text leaves 0, which stops sending.
            String data = (String) messageData.get("order_id");
            if (data != null && !data.isEmpty()) {
                try {
                    orderId = Long.valueOf(data);
                } catch (NumberFormatException ex) {
                    ErrorLogger.getInstance().logException(ex);
                }
            }
        }

        return orderId;
    }

    private String getVtmKey() {
        String vtmKey = null;

        if (messageData != null && !messageData.isEmpty()) {
            String data = (String) messageData.get("vtm_key");
            if (data != null && !data.isEmpty()) {
                vtmKey = data;
            }
        }

        return vtmKey;
    }

    private void onSendSuccess(Long messageId) {
        OrderFacade.getInstance().confirmMessages(getLastMessageId());
        OrderFacade.getInstance().setChatActive(false);
        if (statusSubject != null) {
            statusSubject.onNext(Boolean.TRUE);
        }
        stopSelf();
    }

    private void onSendError(Throwable throwable) {
        // Unauthorized failures are handed to restoreSession without emitting a status or stopping
        // here.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            restoreSession();
        } else {
            if (statusSubject != null) {
                statusSubject.onNext(Boolean.FALSE);
            }

            ErrorLogger.getInstance().logException(throwable);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing extras leave messageData null and notificationId 0; a missing NOTIFY ID
                // key also yields 0 from getInt.
                messageData = (HashMap) extras.get("com.zenrenix.taxophone.push_extra");
                notificationId = extras.getInt("NOTIFY ID");
            }
        }
        sendMessage(extractMessage(intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disposing stops the pending chain, so its callbacks cannot call stopSelf or emit a
        // status after destruction.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

}
