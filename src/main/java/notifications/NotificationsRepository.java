package notifications;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import pincode.NotificationsView;
import pincode.PinCodeView;

/** The view of the PIN code screen: the code keypad under the screen's top bar. */
public interface NotificationsRepository {

    /** The top bar's back button goes back through the host. */
    void setupTopBar(TopBarView topBar, NotificationsView host);

    void setPinListener(PinCodeView.PinCodeListener listener);

    void setWorkMode(PinCodeView.PinWorkMode mode);

    void setCanUseFingerPrint(boolean canUse);

    void refresh();
}
