/*
 * Asks the user for a card code and hands it to a CardAuthListener. onCreateView inflates the
 * layout, binds the input and the two buttons and wires their clicks; each click reports to the
 * listener first and then closes the dialog window. onResume sizes the window to 90% of the screen
 * width with a transparent background.
 */
package app.dialogs2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;

import dialogs.BaseDialogFragment;

/** ★ Диалог ввода кода карты */
public class CardAuthDialog extends BaseDialogFragment {

    private CardAuthListener listener;

    private EditText codeInput;
    private TextView okButton;
    private TextView cancelButton;

    public interface CardAuthListener {
        void onConfirm(String code);
        void onCancel();
    }

    /**
     * Must be called before either button can be pressed: both click handlers call the listener
     * without a null check.
     */
    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Removing the title must come before the dialog's content is set, so it happens in
            // onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        codeInput = cardLayout.findViewById(R.id.card_auth_code);
        okButton = cardLayout.findViewById(R.id.card_auth_ok);
        cancelButton = cardLayout.findViewById(R.id.card_auth_cancel);
        setupClickListeners();
        return cardLayout;
    }

    private void setupClickListeners() {
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onOkClicked(View view) {
        // Read at click time and passed on as typed, with no trimming or checks; an empty field
        // gives an empty string.
        String code = codeInput.getText().toString();
        listener.onConfirm(code);
        // The dismissal goes through the Dialog and is skipped when the fragment has none
        // attached.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onCancelClicked(View view) {
        listener.onCancel();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
