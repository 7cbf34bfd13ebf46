/*
 * The host calls setRequirement and setListener before showing the dialog. onCreateDialog reads
 * the requirement once, builds labels with buildLabels and shows them as an item list with a
 * cancel button. The index passed to the listener is the row position, which matches the position
 * in the source list the labels came from.
 */
package app.dialogs2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import dialogs.BaseDialogFragment;

/**
 * Lets the user pick one of the values a list attribute offers: its enum values, its number list
 * or its string list. The listener hears the attribute and the index of the picked value; the
 * attribute itself is left for the listener to change.
 */
public class AttributeListDialog extends BaseDialogFragment {

    public interface AttributeListListener {
        void onAttributeSelected(Requirement requirement, int index);
    }

    private Requirement requirement;
    private AttributeListListener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(AttributeListListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> labels = buildLabels();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setNegativeButton(R.string.app_cancel, null);
        // With no requirement the dialog has no title, and because buildLabels then returns
        // nothing, it shows only the cancel button.
        if (requirement != null) {
            builder.setTitle(requirement.getName());
        }
        builder.setItems(labels.toArray(new String[0]), (d, which) -> {
            if (listener != null) {
                listener.onAttributeSelected(requirement, which);
            }
        });
        return builder.create();
    }

    private List<String> buildLabels() {
        List<String> labels = new ArrayList<>();
        // A missing requirement or value gives an empty label list rather than an error.
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value == null) {
            return labels;
        }
        // The checks run in order: enum values, then number list, then string list. A value whose
        // flagged list is null falls through to the next check.
        if (value.isEnumValue() && value.getTypeEnumValues() != null) {
            for (Requirement.EnumValue enumValue : value.getTypeEnumValues()) {
                // A null entry still gets an empty label, so the rows after it keep their index.
                labels.add(enumValue != null ? enumValue.getName() : "");
            }
        } else if (value.isNumberListValue() && value.getTypeNumListValues() != null) {
            for (Double number : value.getTypeNumListValues()) {
                labels.add(number != null ? NumberUtils.localize(formatNumber(number, value.getTypeNumFracLen())) : "");
            }
        } else if (value.getTypeStrListValues() != null) {
            labels.addAll(value.getTypeStrListValues());
        }
        return labels;
    }

    /**
     * A fraction length of zero or less gives a rounded whole number, so 2.5 with length 0 gives
     * "3". Length 2 gives "2.50", formatted with Locale.US so the separator is a dot before
     * NumberUtils.localize receives it.
     */
    private static String formatNumber(double number, int fractionLength) {
        if (fractionLength <= 0) {
            return String.valueOf(Math.round(number));
        }
        return String.format(java.util.Locale.US, "%." + fractionLength + "f", number);
    }
}
