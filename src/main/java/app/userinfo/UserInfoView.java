/*
 * Callback contract for the user-info screen: callers push the top bar, confirm and cancel
 * buttons, avatar with name and phone, four action rows, error text, load progress and refresh
 * state into an implementation.
 */
package app.userinfo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;

public interface UserInfoView {

    void setTopBar(TopBarView topBarView, Callback backCallback, TopBarView.Listener callback);

    void setConfirmButtons(boolean showConfirm, boolean showCancel, Function0 onConfirm, Function0 onCancel);

    void showAvatar(Bitmap image, String name, String phone, Function0 onClick);

    /**
     * Each of the four action rows takes a show flag, label, icon, accessibility description and
     * click handler in the same order; only the flag's name differs per row.
     */
    void showPrimaryAction(boolean shouldShowCancelAction, String text, Drawable icon, String contentDescription, Function0 onClick);

    void showSecondaryAction(boolean shouldShowFavoritesAction, String text, Drawable icon, String contentDescription, Function0 onClick);

    void showTertiaryAction(boolean shouldShowTariffsAction, String text, Drawable icon, String contentDescription, Function0 onClick);

    void showQuaternaryAction(boolean shouldShowSupportAction, String text, Drawable icon, String contentDescription, Function0 onClick);

    void showError(String message);

    void setCommonLoadProgress(boolean shouldShow);

    void setRefreshEnabled(boolean enabled);
}
