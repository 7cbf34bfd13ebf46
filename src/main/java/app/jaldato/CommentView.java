/*
 * Edits a free-text comment for an order. After the layout is inflated, the title is built from
 * the hint resource, and each text change is trimmed and written into the attached order, if there
 * is one. onUpdate does nothing unless the view is shown; when it is, it opens the keyboard,
 * focuses the field and loads the text from the order or, with no order set, from the
 * JaldaToOrderManager singleton. That setText also fires the watcher, so the order gets the
 * trimmed text back. The Done key and a back press both hide the keyboard and call onDone on the
 * listener, and while the view is attached a MainActivity window uses adjust-nothing soft input.
 */
package app.jaldato;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2.OrderAttributeSection;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.melmeza.JaldaToOrderManager;

public class CommentView extends OverScrollBaseView {
    private TextView titleView;
    private EditText commentField;
    private JaldaToOrder2 order;
    private CommentListener listener;

    public CommentView(Context context) {
        super(context);
        initView();
    }

    private String getCommentText() {
        // With no order set, this falls back to the comment held by the manager singleton.
        return order != null ? order.getComment() : JaldaToOrderManager.getInstance().getComment();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);
        this.bindViews();
        this.setupViews();
    }

    private void bindViews() {
        titleView = this.findViewById(R.id.view_title);
        commentField = findViewById(R.id.menu_comment);
        // The Done action together with a plain text input class makes the keyboard's action key
        // report IME_ACTION_DONE, which onEditorAction handles.
        commentField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentField.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Returns true only for Done, which consumes it; any other action returns false so the field's
     * default handling still runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(commentField);
            if (listener != null) {
                listener.onDone();
            }

            return true;
        }

        return false;
    }

    private void moveCursorToEnd() {
        // Places the cursor after the last character; for empty text that is position 0.
        commentField.setSelection(commentField.getText().length());
    }

    private void setAdjustNothing() {
        Context context = getContext();
        // Only a MainActivity host has its soft-input mode changed; any other context is left as
        // it is.
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setAdjustPan() {
        Context context = getContext();
        // Uses the same MainActivity check as setAdjustNothing; this is the mode that
        // onDetachedFromWindow restores.
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setupViews() {
        this.applyTitle();
        if (commentField != null) {
            commentField.setHint(R.string.finish_order_comment_hint);
        }

        this.setupEditorAction();
        this.setupTextWatcher();
    }

    private void setupEditorAction() {
        if (commentField != null) {
            commentField.setOnEditorActionListener((textView, actionId, keyEvent) ->
                    this.onEditorAction(textView, actionId, keyEvent));
        }
    }

    private void setupTextWatcher() {
        if (commentField != null) {
            commentField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Runs on every change, including setText from onUpdate and from setComment,
                    // so the order always holds the trimmed field text; for example, "  late  " is
                    // stored as "late". With no order, nothing is written anywhere, not even to
                    // the manager.
                    if (getOrder() != null) {
                        getOrder().setComment(charSequence.toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    public JaldaToOrder2 getOrder() {
        return order;
    }

    public String getOrderComment() {
        // Trimmed the same way as the watcher's copy; null only when the layout has no comment
        // field.
        return commentField != null ? commentField.getText().toString().trim() : null;
    }

    public String getComment() {
        return getOrderComment();
    }

    /** A null comment empties the field. */
    public void setComment(String comment) {
        if (commentField != null) {
            commentField.setText(comment != null ? comment : "");
        }
    }

    public void resetComment() {
        // Goes through setText(""), so the watcher also stores an empty comment on the attached
        // order.
        setComment(null);
    }

    public void onUpdate() {
        // Nothing happens while the view is hidden, so the field keeps whatever text it had.
        if (this.isShown()) {
            showKeyboard();
            if (commentField != null) {
                commentField.requestFocus();
                commentField.setText(this.getCommentText());
                // The cursor move runs 100 ms later on the UI thread, after the new text is
                // already in place.
                this.postDelayed(() -> moveCursorToEnd(), 100);
            }
        }
    }

    public boolean onBackPressed() {
        // Without a listener, or when canGoBack refuses, this returns false so the caller handles
        // back itself.
        if (listener != null && canGoBack()) {
            hideKeyboard(commentField);
            listener.onDone();

            return true;
        }

        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with setAdjustPan in onDetachedFromWindow, so adjust-nothing lasts only while
        // this view is attached.
        setAdjustNothing();
    }

    @Override
    protected void onDetachedFromWindow() {
        setAdjustPan();
        // The keyboard is hidden before the base class handles detaching.
        hideKeyboard(commentField);
        super.onDetachedFromWindow();
    }

    public void applyTitle() {
        String hint = getResources().getString(R.string.finish_order_comment_hint);
        // For example, a hint such as "Comment…" becomes the title "Comment"; every "…" character
        // is removed, not just a trailing one.
        if (hint.contains("…")) {
            hint = hint.replaceAll("…", "");
        }

        if (titleView != null) {
            titleView.setText(hint);
        }
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setOrder(JaldaToOrder2 order) {
        // With a null order, the watcher stops writing and onUpdate reads the manager's comment
        // instead.
        this.order = order;
        if (order != null) {
            // Marks the order's current attribute section as COMMENT.
            order.setSection(OrderAttributeSection.COMMENT);
        }
    }

    /**
     * Called when editing ends, either from the Done key or from onBackPressed.
     */
    public interface CommentListener {
        void onDone();
    }

    /** The name the special transport screens use for a CommentListener. */
    public interface Listener extends CommentListener {
    }
}
