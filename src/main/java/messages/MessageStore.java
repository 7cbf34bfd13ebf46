package messages;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    private final List<Message> messages = new ArrayList<>();
    private int lastId;

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /** A message with a title and text only. Its id is returned. */
    public synchronized int addMessage(String title, String body) {
        Message message = new Message(++lastId, KIND_TEXT, title, body, null);
        messages.add(message);
        return message.uniqueId;
    }

    /** A message from FCM, sorted by its data's "type" (news, chat, order, poll). Its id is returned. */
    public synchronized int addFcmMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data != null ? data.get("type") : null;
        String kind;
        if (type == null) {
            kind = KIND_TEXT;
        } else if (type.startsWith("news")) {
            kind = KIND_NEWS;
        } else if (type.equals("chat_message")) {
            kind = KIND_CHAT;
        } else if (type.startsWith("poll")) {
            kind = KIND_POLL;
        } else if (type.contains("order") || type.equals("orderState")) {
            kind = KIND_ORDER;
        } else {
            kind = KIND_TEXT;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Message message = new Message(++lastId, kind,
                notification != null ? notification.getTitle() : data != null ? data.get("title") : null,
                notification != null ? notification.getBody() : data != null ? data.get("body") : null,
                data);
        messages.add(message);
        return message.uniqueId;
    }

    public synchronized void removeMessage(int uniqueId) {
        messages.removeIf(message -> message.uniqueId == uniqueId);
    }

    private synchronized void clear(String kind) {
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            if (kind.equals(iterator.next().kind)) {
                iterator.remove();
            }
        }
    }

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
