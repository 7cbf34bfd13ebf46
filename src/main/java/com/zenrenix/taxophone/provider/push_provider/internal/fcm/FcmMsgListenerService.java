/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message has its data logged and is
 * passed to the shared PushMessageHandler, and each new token is saved to PushTokenStore. When the
 * token differs from the one the handler last accepted, the store is also marked unregistered and
 * the handler starts an asynchronous check.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.ErrorLogger;

import push.PushMessageHandler;

import token.PushTokenStore;

import java.util.Map;

public class FcmMsgListenerService extends FirebaseMessagingService {

    private boolean isTokenChanged(String token) {
        String lastAcceptedToken = PushMessageHandler.getInstance().getRingtone();
        // Counts as changed only when both tokens are non-empty and differ; with no previously
        // accepted token, a new token is just saved.
        return lastAcceptedToken != null && !lastAcceptedToken.isEmpty() && !token.isEmpty() && !lastAcceptedToken.equals(token);
    }

    private void logPushData(Map data) {
        if (data != null && !data.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object key : data.keySet()) {
                String value = (String) data.get(key);
                // Data of {a=1, b=2} is logged as a->1, b->2, with a trailing separator, in the
                // map's iteration order.
                sb.append(key).append("->").append(value).append(", ");
            }
            ErrorLogger.getInstance().log("PUSH_API", sb.toString());
        }
    }

    private void resetPushState() {
        PushMessageHandler.getInstance().startAsyncCheck();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        logPushData(msg.getData());
        handleRemoteMessage(msg);
    }

    @Override
    public void onNewToken(String token) {
        if (isTokenChanged(token)) {
            PushTokenStore.setTokenRegistered(false);
            PushTokenStore.saveToken(token);
            resetPushState();
        } else {
            PushTokenStore.saveToken(token);
        }
    }

    public void handleRemoteMessage(RemoteMessage remoteMessage) {
        PushMessageHandler.getInstance().addFcmMessage(remoteMessage);
    }
}
