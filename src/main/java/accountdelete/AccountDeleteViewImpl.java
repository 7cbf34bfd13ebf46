/*
 * Builds the account deletion screen in code as a vertical stack of helper text, a single-line
 * phone field and a delete button, and implements AccountDeleteView so a controller can fill the
 * texts, enable the button and ask for confirmation. The controller wires behaviour through the
 * setters: setButtonClickHandler for the button, setupTopBar for the back action and showDialog
 * for the confirm step. The dialog's answer and its closing come back through two separate
 * callbacks. Each setter replaces any earlier listener on its widget, so only the last handler
 * passed is ever called.
 */
package accountdelete;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The account deletion screen built in code: a helper text, the phone field the client types the
 * number into, and the delete button; the confirmation is an alert dialog.
 */
public class AccountDeleteViewImpl extends LinearLayout implements AccountDeleteView {

    private final TextView helperText;
    private final EditText phoneField;
    private final Button deleteButton;

    public AccountDeleteViewImpl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Converts 16 dp to pixels for the current screen density; at a density of 2.0 each side
        // gets 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        helperText = new TextView(context);
        addView(helperText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        phoneField = new EditText(context);
        // The phone input type brings up the dial-pad keyboard; getEditView hands out this same
        // field so the caller can read or watch its text.
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setSingleLine(true);
        addView(phoneField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        deleteButton = new Button(context);
        deleteButton.setText(R.string.top_menu_layout_account_delete_text);
        addView(deleteButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setupTopBar(TopBarView topBar, Callback callback) {
        topBar.setButtonsVisibility(true, false);
        // The title reuses the string resource that also labels the delete button.
        topBar.setTitle(getContext().getString(R.string.top_menu_layout_account_delete_text));
        topBar.setClickListener(v -> {
            // A null callback leaves the top bar clickable but doing nothing.
            if (callback != null) {
                callback.call();
            }
        });
        topBar.updateTopBar();
    }

    @Override
    public View getEditView() {
        return phoneField;
    }

    @Override
    public void setButtonClickHandler(Function0 handler) {
        deleteButton.setOnClickListener(v -> {
            if (handler != null) {
                handler.invoke();
            }
        });
    }

    @Override
    public void setDeleteButtonState(boolean enabled) {
        deleteButton.setEnabled(enabled);
        // Half opacity marks the disabled state visually; enabling restores full opacity.
        deleteButton.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void setHelperText(String text) {
        helperText.setText(text);
    }

    @Override
    public void setPhoneHint(String hint) {
        phoneField.setHint(hint);
    }

    /** The button confirms (true); cancelling answers false; closing the dialog in any way calls onDismiss. */
    @Override
    public void showDialog(String title, String message, String buttonText, Function1 onResult, Function0 onDismiss) {
        // A new dialog is built on every call. Tapping either button also dismisses it, so
        // onResult runs first and onDismiss follows; a back press or outside tap runs only
        // onDismiss, with no onResult at all.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    if (onResult != null) {
                        onResult.invoke(Boolean.TRUE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (onResult != null) {
                        onResult.invoke(Boolean.FALSE);
                    }
                })
                .setOnDismissListener(dialog -> {
                    if (onDismiss != null) {
                        onDismiss.invoke();
                    }
                })
                .show();
    }
}
