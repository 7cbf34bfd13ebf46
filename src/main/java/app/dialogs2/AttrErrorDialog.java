/*
 * Shows an alert with a fixed title, a message in which each word starting with "https" becomes a
 * tappable link, a close button and an optional action button. The owner sets the listener,
 * message, company mode and action visibility before the view is created. onCreateView binds the
 * views, fills the texts once and wires the buttons, so a setter called later does not change a
 * dialog already shown. A tap on either button reaches the listener first and then dismisses the
 * dialog. A link that cannot be opened is reported through the listener's showError.
 */
package app.dialogs2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;

import dialogs.BaseDialogFragment;

public class AttrErrorDialog extends BaseDialogFragment {

    /**
     * Optional, and every use is null-checked: without a listener, taps only dismiss the dialog
     * and a failed link stays silent.
     */
    private Listener listener;

    private TextView titleView;
    private TextView messageView;
    private TextView closeButton;
    private TextView actionButton;

    /**
     * Chooses only the action button's label; the message and the button's visibility do not
     * depend on it.
     */
    private boolean companyMode;

    private String message;
    /**
     * False by default, so the action button is gone unless setShowAction(true) runs before the
     * view is created.
     */
    private boolean showAction;

    private void limitMessageHeight() {
        // Caps the message at 65% of the screen height, e.g. 1300 px on a 2000 px tall screen;
        // text beyond that height is reached by scrolling.
        int maxMessageHeight = (int) (ScreenUtils.getScreenHeight() * 0.65F);
        messageView.setMaxHeight(maxMessageHeight);
    }

    private void updateTexts() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(buildMessage());
        closeButton.setText(R.string.validate_close);
        if (companyMode) {
            actionButton.setText(R.string.activity_taxi_company_select_button);
        } else {
            actionButton.setText(R.string.validate_create);
        }
        actionButton.setVisibility(showAction ? View.VISIBLE : View.GONE);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupActionButton() {
        actionButton.setOnClickListener(this::onActionClicked);
    }

    // Makes every word starting with "https" a clickable link
    private CharSequence buildMessage() {
        // A null or empty message falls back to a generic error string with no links, and the
        // movement method stays the scrolling one set in bindViews.
        if (message != null && !message.isEmpty()) {
            Spannable spannable = new SpannableString(message);
            int searchFrom = 0;
            // Splitting on single whitespace characters keeps punctuation glued to a word, so a
            // trailing period or comma is stripped before the word is used as a link.
            for (String rawWord : message.split("\\s")) {
                // Only a final run of dots and commas is removed, e.g. a word ending in ".," loses
                // both characters, while dots inside the word stay.
                String word = rawWord.replaceAll("[.,]+$", "");
                if (word.startsWith("https")) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // openUrl gets showNoBrowserError as its fallback, which forwards the
                            // no-browser message to the listener when one is set.
                            StringUtils.openUrl(TaxophoneApplication.instance(), word, this::showNoBrowserError);
                        }

                        private void showNoBrowserError() {
                            if (listener != null) {
                                listener.showError(R.string.activity_taxi_company_no_browser);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // getContext() is null once the fragment is detached; both the default
                            // link styling and the hyperlink colour are then skipped.
                            if (getContext() != null) {
                                super.updateDrawState(ds);
                                ds.setColor(ContextCompat.getColor(getContext(), R.color.hyperlink_color));
                            }
                        }
                    };
                    // The search starts after the previous link, so a repeated word gets its own
                    // span.
                    int startIndex = message.indexOf(word, searchFrom);
                    int endIndex = startIndex + word.length();
                    searchFrom = endIndex;
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at
                    // either edge.
                    spannable.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // ClickableSpan taps fire only with LinkMovementMethod; it also scrolls, so it can
            // replace the ScrollingMovementMethod from bindViews.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(spannable, TextView.BufferType.SPANNABLE);
            return spannable;
        } else {
            return getString(R.string.available_crews_status_create_order_error_message);
        }
    }

    private void bindViews(View root) {
        if (root != null) {
            titleView = root.findViewById(R.id.order_aborted_title);
            messageView = root.findViewById(R.id.order_aborted_msg);
            // Set before any text, so a message without links still scrolls inside its capped
            // height.
            messageView.setMovementMethod(new ScrollingMovementMethod());
            limitMessageHeight();
            if (getContext() != null) {
                int highlightColor = ContextCompat.getColor(getContext(), R.color.hyperlink_highlight_color);
                messageView.setHighlightColor(highlightColor);
            }
            closeButton = root.findViewById(R.id.order_negative_btn);
            actionButton = root.findViewById(R.id.order_positive_btn);
        }
    }

    private void onCloseClicked(View view) {
        if (listener != null) {
            listener.onClose();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onActionClicked(View view) {
        if (listener != null) {
            listener.onAction();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCompanyMode(boolean companyMode) {
        this.companyMode = companyMode;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.dialog_attr_error, viewGroup, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);
        // Runs after bindViews because updateTexts and the button setup read the views it assigns.
        updateTexts();
        setupCloseButton();
        setupActionButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // 90% of the screen width, e.g. 972 px on a 1080 px wide screen, with the height
            // fitting the content; the transparent background leaves only the inflated layout
            // drawn.
            int width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setShowAction(boolean showAction) {
        this.showAction = showAction;
    }

    /**
     * Callbacks to the owner: onClose and onAction each come just before the dialog is dismissed,
     * and showError gets a string resource id.
     */
    public interface Listener {
        void onClose();

        void onAction();

        void showError(int stringResId);
    }
}
