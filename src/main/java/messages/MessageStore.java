/*
 * Keeps received push messages in an in-memory list guarded by the instance lock, giving each an
 * id from a counter that only grows. FCM messages are also shown as status-bar notifications.
 * addFcmMessage sorts a message by its data's type, takes title and body from the notification
 * part or else from the data, then stores and notifies it. The message id also serves as the
 * notification id and as the PendingIntent request code, so removeMessage cancels the matching
 * notification and each message's intents stay apart.
 */
package messages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.ErrorLogger;

/**
 * The push messages received and not yet dealt with, by kind (news, chat, orders, polls, or
 * plain title/body messages); each has a unique id, by which a shown notification removes it.
 */
public class MessageStore {

    /** One received message. */
    public static class Message {
        public final int uniqueId;
        public final String kind;
        public final String title;
        public final String body;
        /**
         * Null for messages added through addMessage.
         */
        public final Map<String, String> data;

        Message(int uniqueId, String kind, String title, String body, Map<String, String> data) {
            this.uniqueId = uniqueId;
            this.kind = kind;
            this.title = title;
            this.body = body;
            this.data = data;
        }
    }

    public static final String KIND_NEWS = "news";
    public static final String KIND_CHAT = "chat_message";
    public static final String KIND_ORDER = "order";
    public static final String KIND_POLL = "poll";
    public static final String KIND_TEXT = "text";

    /**
     * Key of the extra carrying the push data in both the tap intent and the action service
     * intents.
     */
    private static final String EXTRA_PUSH = "com.zenrenix.taxophone.push_extra";

    private final List<Message> messages = new ArrayList<>();
    /**
     * Pre-incremented, so the first id is 1. An id is never reused by this instance, even after
     * removal.
     */
    private int lastId;

    public synchronized List<Message> getMessages() {
        // Returns a copy, so callers can iterate without holding the lock while other threads add
        // or remove messages.
        return new ArrayList<>(messages);
    }

    /** A message with a title and text only. Its id is returned. */
    public synchronized int addMessage(String title, String body) {
        // Stored only; unlike addFcmMessage, no notification is shown.
        Message message = new Message(++lastId, KIND_TEXT, title, body, null);
        messages.add(message);
        return message.uniqueId;
    }

    /**
     * A message from FCM, sorted by its data's "type" (news, chat, order, poll). Its id is returned. A message with
     * neither title nor body has nothing to show: it is neither kept nor notified.
     */
    public synchronized int addFcmMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data != null ? data.get("type") : null;
        String kind;
        // Order matters: any type containing "news" is news before the other tests run, "poll" is
        // tested before "order", and chat needs the exact text. So "newsPoll" is news, "pollOrder"
        // is poll, and "chat_message2" falls through to text.
        if (type == null) {
            kind = KIND_TEXT;
        } else if (type.contains("news")) {
            kind = KIND_NEWS;
        } else if (type.equals("chat_message")) {
            kind = KIND_CHAT;
        } else if (type.contains("poll")) {
            kind = KIND_POLL;
        } else if (type.contains("order") || type.equals("orderState")) {
            kind = KIND_ORDER;
        } else {
            kind = KIND_TEXT;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // When the notification part exists, its title and body are used even if null; the data's
        // "title" and "body" are read only when there is no notification part.
        Message message = new Message(++lastId, kind,
                notification != null ? notification.getTitle() : data != null ? data.get("title") : null,
                notification != null ? notification.getBody() : data != null ? data.get("body") : null,
                data);
        // A message without text still consumes an id, and the id returned is not in the list.
        if (TextUtils.isEmpty(message.title) && TextUtils.isEmpty(message.body)) {
            return message.uniqueId;
        }
        messages.add(message);
        // Runs inside the synchronized method, so the notification is posted while the store's
        // lock is held.
        notify(message);
        return message.uniqueId;
    }

    /**
     * Shows the message in the status bar; a tap opens the loading screen, which hands the data to PushActivity. A
     * driver's chat message takes a reply (ChatNotifyService sends it); an order whose client is inside offers to
     * finish it (SendRequestFromNotifyService).
     */
    private void notify(Message message) {
        Context context = TaxophoneApplication.instance();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Channels exist only from API 26. The channel id is the message kind, so each kind has
        // its own channel; news gets its own name, and every other kind uses the app name.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(message.kind, message.kind.equals(KIND_NEWS)
                    ? context.getString(R.string.push_provider_channel_name_news) : context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // Copied into a HashMap so that putExtra stores it as a Serializable; null data becomes an
        // empty map.
        HashMap<String, String> data = new HashMap<>(message.data == null ? Map.of() : message.data);
        // NEW_TASK together with CLEAR_TASK starts a fresh task at the loading screen, replacing
        // what was open.
        Intent intent = new Intent(context, InitialActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(EXTRA_PUSH, data);
        // With the message id as request code, each message gets its own PendingIntent, and
        // UPDATE_CURRENT refreshes the extras of one that already matches.
        PendingIntent tap = PendingIntent.getActivity(context, message.uniqueId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, message.kind)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setContentIntent(tap)
                .setAutoCancel(true);
        if (message.kind.equals(KIND_CHAT)) {
            // The reply intent is mutable so the system can add the typed text. The service reads
            // that text under the key "MESSAGE_TO_DRIVER".
            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send,
                    context.getString(R.string.push_notification_reply),
                    PendingIntent.getService(context, message.uniqueId, serviceIntent(context, ChatNotifyService.class, message, data),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                    .addRemoteInput(new RemoteInput.Builder("MESSAGE_TO_DRIVER")
                            .setLabel(context.getString(R.string.push_notification_reply_hint)).build())
                    .build());
        } else if (message.kind.equals(KIND_ORDER) && "client_inside".equals(data.get("state"))) {
            // Reads the state from the copied map, so a message with null data never gets the
            // finish action.
            builder.addAction(android.R.drawable.ic_menu_send, context.getString(R.string.push_notification_finish_order),
                    PendingIntent.getService(context, message.uniqueId, serviceIntent(context, SendRequestFromNotifyService.class, message, data),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting can throw SecurityException when notifications are not permitted; it is logged,
        // and the message stays stored.
        try {
            manager.notify(message.uniqueId, builder.build());
        } catch (SecurityException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    /** The service that answers a notification's action gets the push data and the notification's id. */
    private static Intent serviceIntent(Context context, Class<?> service, Message message, HashMap<String, String> data) {
        // Both services get the push data and the notification id, the latter under the key
        // "NOTIFY ID".
        return new Intent(context, service).putExtra(EXTRA_PUSH, data).putExtra("NOTIFY ID", message.uniqueId);
    }

    /** Drops the message and takes its notification off the status bar. */
    public synchronized void removeMessage(int uniqueId) {
        // Removes every message with this id, then cancels the notification even if no stored
        // message matched.
        messages.removeIf(message -> message.uniqueId == uniqueId);
        NotificationManagerCompat.from(TaxophoneApplication.instance()).cancel(uniqueId);
    }

    /**
     * Only the list changes; notifications already shown for that kind stay in the status bar.
     */
    private synchronized void clear(String kind) {
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            // Calling equals on the constant kind cannot fail on a message whose kind is null.
            if (kind.equals(iterator.next().kind)) {
                iterator.remove();
            }
        }
    }

    /**
     * Not synchronized itself; the locking happens inside clear.
     */
    public void clearNews() {
        clear(KIND_NEWS);
    }

    public void clearChat() {
        clear(KIND_CHAT);
    }

    public void clearOrders() {
        clear(KIND_ORDER);
    }

    public void clearPolls() {
        clear(KIND_POLL);
    }
}
