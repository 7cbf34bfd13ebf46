package notifications;

import pincode.NotificationsView;

/**
 * The presenter of the PIN code screen (PinCodeActivity): it checks the stored code, takes a new
 * one and tells the host activity when the screen is done.
 */
public interface NotificationsRouter {

    void attachView(NotificationsRepository view);

    void setCallbacks(NotificationsView callbacks);

    /** Chooses what the screen asks for: the stored code first when one is set, else a new one. */
    void start();

    /** Hands the chosen mode to the view. */
    void init();

    void resume();

    void onBackPressed();

    void release();
}
