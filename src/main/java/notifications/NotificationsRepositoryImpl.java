/*
 * A FrameLayout that holds one PinCodeView sized to fill it and implements NotificationsRepository
 * by forwarding the listener, work mode, fingerprint flag and refresh calls to that keypad.
 * setupTopBar instead configures a top bar passed in from outside, routing its clicks to the host.
 */
package notifications;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.favorite.model.ButtonStyle;
import pincode.NotificationsView;
import pincode.PinCodeView;

/** The PIN code screen's view: the loading screen's code keypad, filling the screen. */
public class NotificationsRepositoryImpl extends FrameLayout implements NotificationsRepository {

    /**
     * Created in the constructor and the one child added here; it is never swapped.
     */
    private final PinCodeView pinCodeView;

    public NotificationsRepositoryImpl(Context context) {
        super(context);
        pinCodeView = new PinCodeView(context);
        // MATCH_PARENT on both axes makes the keypad as large as the frame.
        addView(pinCodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setupTopBar(TopBarView topBar, NotificationsView host) {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getContext().getString(R.string.pin_code_set_title));
        topBar.resetButtons();
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        // The listener ignores which view was clicked and calls host.call() for any click.
        topBar.setClickListener(view -> host.call());
        topBar.refresh();
    }

    @Override
    public void setPinListener(PinCodeView.PinCodeListener listener) {
        // No state is kept here; this and the three methods below hand the call straight to the
        // keypad.
        pinCodeView.setListener(listener);
    }

    @Override
    public void setWorkMode(PinCodeView.PinWorkMode mode) {
        pinCodeView.setWorkMode(mode);
    }

    @Override
    public void setCanUseFingerPrint(boolean canUse) {
        pinCodeView.setCanUseFingerPrint(canUse);
    }

    @Override
    public void refresh() {
        pinCodeView.refresh();
    }
}
