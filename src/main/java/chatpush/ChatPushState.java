package chatpush;

/**
 * The chat a push message asked to open: set when a chat push is tapped, cleared once the crew
 * screen has shown that chat.
 */
public class ChatPushState {

    private static ChatPushState instance;

    private String pendingChat;

    public static synchronized ChatPushState getInstance() {
        if (instance == null) {
            instance = new ChatPushState();
        }
        return instance;
    }

    public boolean isChatOpenRequested() {
        return pendingChat != null;
    }

    public void setPendingChat(String orderId) {
        pendingChat = orderId;
    }
}
