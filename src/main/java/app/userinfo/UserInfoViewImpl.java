/*
 * Builds the user info screen entirely in code and implements the UserInfoView calls that fill it.
 * The constructor creates every part once, with the progress bar, action rows and buttons hidden,
 * and the show and set methods then reveal parts, fill them and attach callbacks, replacing the
 * ones from any earlier call. The refreshEnabled flag is shared by all avatar and action-row click
 * handlers and is read at tap time, so changing it takes effect without binding again.
 */
package app.userinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;
import kotlin.jvm.functions.Function0;

/**
 * The user info screen built in code: the avatar with the name and phone (a tap on either), four action rows, the
 * confirm and cancel buttons and a progress bar. While refreshing is off the rows take no taps.
 */
public class UserInfoViewImpl extends ScrollView implements UserInfoView {

    private final ImageView avatar;
    private final TextView nameText;
    private final TextView phoneText;
    /**
     * Fixed slots 0 to 3, filled by the primary, secondary, tertiary and quaternary show methods
     * through showAction.
     */
    private final TextView[] actions = new TextView[4];
    private final Button confirmButton;
    private final Button cancelButton;
    private final ProgressBar progress;
    /**
     * Read inside the click lambdas when a tap happens, not when they are created; the confirm,
     * cancel and top bar handlers do not check it.
     */
    private boolean refreshEnabled = true;

    public UserInfoViewImpl(Context context) {
        super(context);
        // One 16dp value serves as the outer padding, the vertical padding of each action row and
        // the gap between a row's icon and text.
        int padding = dp(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        // A ScrollView takes a single child, so every part goes into this vertical LinearLayout
        // and scrolls with it.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Added first, so it sits above the avatar when shown.
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        content.addView(progress, centredParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.addView(avatar, centredParams(dp(96), dp(96)));
        nameText = new TextView(context);
        nameText.setGravity(Gravity.CENTER);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        content.addView(nameText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        phoneText = new TextView(context);
        phoneText.setGravity(Gravity.CENTER);
        content.addView(phoneText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Rows stay GONE until showAction makes one visible.
        for (int i = 0; i < actions.length; i++) {
            TextView action = new TextView(context);
            action.setPadding(0, padding, 0, padding);
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            action.setCompoundDrawablePadding(padding);
            action.setVisibility(GONE);
            actions[i] = action;
            content.addView(action, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setVisibility(GONE);
        content.addView(confirmButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setVisibility(GONE);
        content.addView(cancelButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The float result is truncated, e.g. 16dp at density 2.625 gives 42.0, so 42 px, and 96dp
     * gives 252 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static LinearLayout.LayoutParams centredParams(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Every click handler goes through here, so a null callback makes the tap do nothing instead
     * of throwing.
     */
    private static void run(Function0 action) {
        if (action != null) {
            action.invoke();
        }
    }

    @Override
    public void setTopBar(TopBarView topBarView, Callback backCallback, TopBarView.Listener callback) {
        // The second visibility flag depends only on whether a settings listener was passed.
        topBarView.setButtonsVisibility(true, callback != null);
        // The listener is set on the whole top bar view; with no back callback a tap does nothing.
        topBarView.setClickListener(v -> {
            if (backCallback != null) {
                backCallback.call();
            }
        });
        // When the inflated bar has no settings button, findViewById returns null and this wiring
        // is skipped.
        View settingsButton = topBarView.findViewById(R.id.top_bar_settings_button);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onSettingsClick();
                }
            });
        }
        // Called after all changes, so the bar is updated once with the new visibility and
        // listeners.
        topBarView.updateTopBar();
    }

    @Override
    public void setConfirmButtons(boolean showConfirm, boolean showCancel, Function0 onConfirm, Function0 onCancel) {
        // Listeners are attached even to hidden buttons, so showing one later without a new call
        // keeps the old action.
        confirmButton.setVisibility(showConfirm ? VISIBLE : GONE);
        confirmButton.setOnClickListener(v -> run(onConfirm));
        cancelButton.setVisibility(showCancel ? VISIBLE : GONE);
        cancelButton.setOnClickListener(v -> run(onCancel));
    }

    @Override
    public void showAvatar(Bitmap image, String name, String phone, Function0 onClick) {
        // With no bitmap the built-in profile drawable is shown instead.
        if (image != null) {
            avatar.setImageBitmap(image);
        } else {
            avatar.setImageResource(R.drawable.ic_user_profile);
        }
        nameText.setText(name);
        phoneText.setText(phone);
        // The same handler goes on all three views, so a tap on the picture, the name or the phone
        // does the same thing.
        for (View part : new View[]{avatar, nameText, phoneText}) {
            part.setOnClickListener(v -> {
                if (refreshEnabled) {
                    run(onClick);
                }
            });
        }
    }

    /**
     * The slot must be 0 to 3, or the array access throws; text, icon and handler are set even
     * when the row is hidden.
     */
    private void showAction(int slot, boolean shown, String text, Drawable icon, String contentDescription, Function0 onClick) {
        TextView action = actions[slot];
        action.setVisibility(shown ? VISIBLE : GONE);
        action.setText(text);
        // The icon goes on the start side, so it moves to the right in right-to-left layouts.
        action.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        action.setContentDescription(contentDescription);
        action.setOnClickListener(v -> {
            if (refreshEnabled) {
                run(onClick);
            }
        });
    }

    @Override
    public void showPrimaryAction(boolean shouldShowCancelAction, String text, Drawable icon, String contentDescription, Function0 onClick) {
        showAction(0, shouldShowCancelAction, text, icon, contentDescription, onClick);
    }

    @Override
    public void showSecondaryAction(boolean shouldShowFavoritesAction, String text, Drawable icon, String contentDescription, Function0 onClick) {
        showAction(1, shouldShowFavoritesAction, text, icon, contentDescription, onClick);
    }

    @Override
    public void showTertiaryAction(boolean shouldShowTariffsAction, String text, Drawable icon, String contentDescription, Function0 onClick) {
        showAction(2, shouldShowTariffsAction, text, icon, contentDescription, onClick);
    }

    @Override
    public void showQuaternaryAction(boolean shouldShowSupportAction, String text, Drawable icon, String contentDescription, Function0 onClick) {
        showAction(3, shouldShowSupportAction, text, icon, contentDescription, onClick);
    }

    @Override
    public void showError(String message) {
        // A null or empty message shows no snackbar.
        if (message != null && !message.isEmpty()) {
            Snackbar.make(this, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void setCommonLoadProgress(boolean shouldShow) {
        // Only shows or hides the spinner; taps stay enabled.
        progress.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        // Dimming to half opacity touches only the action rows, while the flag also gates the
        // avatar, name and phone taps.
        refreshEnabled = enabled;
        for (TextView action : actions) {
            action.setAlpha(enabled ? 1f : 0.5f);
        }
    }
}
