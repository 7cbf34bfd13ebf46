/*
 * Dialog that edits the string value of a requirement held by an AttributeItem. The caller sets
 * the item, listener and position before showing it. onCreateDialog builds a text field prefilled
 * with the current string value and capped at the requirement's maximum length. OK stores the text
 * as typed into the value, then reports the item and position to the listener. Close only
 * dismisses.
 */
package questiondialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import attributes.AttributeItem;
import dialogs.BaseDialogFragment;

/**
 * Asks for the text of a string attribute, limited to the length the attribute allows.
 * Confirming writes the text into the attribute's value and hands the item and its index to the
 * listener; closing leaves it unchanged.
 */
public class TextAttributeDialog extends BaseDialogFragment {

    public interface Listener {
        void onValueSelected(AttributeItem attribute, Integer requirementIndex);
    }

    private AttributeItem question;
    private Listener listener;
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
        Requirement requirement = question != null ? question.getRequirement() : null;
        // A null item, requirement or value leaves the field unlimited and empty, and OK then only
        // calls the listener.
        Requirement.Value value = requirement != null ? requirement.getValue() : null;

        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (value != null) {
            // A maximum of 0 or less means no cap. With 20, the filter stops any typed or pasted
            // input beyond 20 characters.
            if (value.getTypeStrMaxLen() > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(value.getTypeStrMaxLen())});
            }
            if (value.getStringValue() != null) {
                input.setText(value.getStringValue());
            }
        }
        // With no requirement the title is null, so the dialog shows no title.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requirement != null ? requirement.getName() : null)
                .setView(input)
                .setNegativeButton(R.string.validate_close, null)
                .setPositiveButton(R.string.app_ok, (d, which) -> {
                    if (value != null) {
                        // Unlike a comment, the text is stored untrimmed. The write comes before
                        // the listener call, so the listener reads the new value.
                        value.setCurrentValue(input.getText().toString());
                    }
                    if (listener != null) {
                        listener.onValueSelected(question, position);
                    }
                })
                .create();
    }
}
