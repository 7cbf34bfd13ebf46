package notifications;

import androidx.core.app.NotificationManagerCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Order notifications in the status bar, tagged with the order id, and the order the client is
 * following on screen (null when none).
 */
public class NotificationProvider {

    private static NotificationProvider instance;

    private String currentOrderId;

    public static synchronized NotificationProvider getInstance() {
        if (instance == null) {
            instance = new NotificationProvider();
        }
        return instance;
    }

    public void cancelOrderNotification(String orderId) {
        NotificationManagerCompat.from(TaxophoneApplication.instance()).cancel(orderId, 0);
    }

    public void setCurrentOrderId(String orderId) {
        currentOrderId = orderId;
    }
}
