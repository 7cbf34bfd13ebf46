/*
 * Dialog that edits the comment of a poll variant held by an AttributeItem. The caller sets the
 * item, listener and position before the dialog is shown. onCreateDialog reads them to build a
 * text field prefilled with the existing comment. OK trims the text, stores it in the variant,
 * then reports the item and position to the listener. Close only dismisses.
 */
package questiondialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.polls_provider.models.Variant;

import attributes.AttributeItem;
import dialogs.BaseDialogFragment;

/**
 * Asks for the comment of a poll answer variant. Confirming writes the comment into the variant
 * and hands the item and its index to the listener; closing leaves the variant unchanged.
 */
public class CommentDialog extends BaseDialogFragment {

    public interface Listener {
        void onValueConfirmed(AttributeItem attribute, Integer variantIndex);
    }

    private AttributeItem question;
    private Listener listener;
    /**
     * Boxed, so it stays null when the caller never sets it. It is passed to the listener
     * unchanged.
     */
    private Integer position;

    public void setQuestion(AttributeItem question) {
        this.question = question;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no item or no variant, the dialog still opens with the generic comment title and an
        // empty field, and OK only notifies the listener.
        Variant variant = question != null ? question.getVariant() : null;
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHint(R.string.finish_order_comment_hint);
        if (variant != null && variant.getComment() != null) {
            input.setText(variant.getComment());
        }
        // The negative button has no click handler, so it only dismisses the dialog and leaves the
        // variant and the listener untouched.
        return new AlertDialog.Builder(requireContext())
                .setTitle(variant != null ? variant.getText() : getString(R.string.order_comment_title))
                .setView(input)
                .setNegativeButton(R.string.validate_close, null)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    // The comment is written before the listener call, so the listener already
                    // sees the new text. Surrounding spaces are dropped, so "  late  " is stored
                    // as "late" and blank input as "".
                    if (variant != null) {
                        variant.setComment(input.getText().toString().trim());
                    }
                    if (listener != null) {
                        listener.onValueConfirmed(question, position);
                    }
                })
                .create();
    }
}
