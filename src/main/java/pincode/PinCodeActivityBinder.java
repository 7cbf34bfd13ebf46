package pincode;

import com.zenrenix.taxophone.ui.pin_code.PinCodeActivity;
import notifications.NotificationsRepository;
import notifications.NotificationsRouter;

/**
 * Sets the presenter and view that PinCodeActivity's component built; each call replaces the earlier value.
 */
public abstract class PinCodeActivityBinder {
    public static void setPresenter(PinCodeActivity pinCodeActivity, NotificationsRouter presenter) {
        pinCodeActivity.presenter = presenter;
    }

    public static void setView(PinCodeActivity pinCodeActivity, NotificationsRepository view) {
        pinCodeActivity.view = view;
    }
}
