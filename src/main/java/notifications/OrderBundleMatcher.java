package notifications;

import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;

/**
 * Whether a push about an order of a special-transport bundle concerns what the client already
 * follows: the bundle is the one open, and the order (when named) is the current one.
 */
public final class OrderBundleMatcher {

    private OrderBundleMatcher() {
    }

    public static boolean matches(String bundleId, String orderId) {
        if (bundleId == null || bundleId.isEmpty()) {
            return false;
        }
        if (!bundleId.equals(String.valueOf(JaldaToOrderManager.getInstance().getOrderBundleId()))) {
            return false;
        }
        return orderId == null || orderId.isEmpty()
                || orderId.equals(String.valueOf(OrderFacade.getInstance().getCurrentOrderId()));
    }
}
