/*
 * Shows one Requirement in a small input dialog, lets the user edit its value as text or as a
 * number, and writes the parsed result back into that requirement before handing it to the
 * listener. The owner sets the requirement, position and listener before the view is created.
 * onCreateView binds the views, and setupViews wires the buttons and prefills the field from the
 * requirement. A STR value gets plain text cut to a maximum length. For a NUM value the keyboard,
 * accepted keys, filters and optional live formatting follow whether it is decimal and whether it
 * may be negative.
 */
package app.dialogs2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter2;
import com.zenrenix.taxophone.view.view.base.NumberTextWatcher;

import java.text.DecimalFormat;

import dialogs.BaseDialogFragment;

public class AuthCodeDialog extends BaseDialogFragment {

    /**
     * fillValue resets fractionFormat's minimum fraction digits to 0 each time it uses it.
     */
    private final DecimalFormat plainFormat = NumberFormats.integerFormat();
    private final DecimalFormat fractionFormat = NumberFormats.fractionFormat();
    /**
     * A null requirement leaves the field empty, and OK then still calls onConfirm with null.
     */
    private Requirement requirement;
    private TextView commentView;
    private EditText input;
    private TextView okButton;
    private TextView cancelButton;

    private Listener listener;
    /**
     * Passed back unchanged in onConfirm; nothing else in the dialog reads it.
     */
    private int position;

    /**
     * setFilters replaces any filters already on the field. Decimal values get DecimalInputFilter.
     * Whole numbers get DecimalInputFilter2, allowed the grouping separator plus a minus sign when
     * negativeValuesAllowed() is true. With live formatting on, a NumberTextWatcher also gets the
     * separators, the fraction length (0 for whole numbers) and the min and max.
     */
    private void applyInputFilters(Requirement requirement, EditText dialogInputView, String dec, String groupingSeparator) {
        if (requirement.getValue().isDecimalValue()) {
            InputFilter[] limitingInputFilters = new InputFilter[]{
                    new DecimalInputFilter()
            };
            dialogInputView.setFilters(limitingInputFilters);

            if (ThemeUtils.isLiveFormattingEnabled()) {
                dialogInputView.addTextChangedListener(
                        new NumberTextWatcher(dialogInputView,
                                groupingSeparator,
                                dec,
                                requirement.getValue().getTypeNumFracLen(),
                                requirement.getValue().getTypeNumMaxValue(),
                                requirement.getValue().getTypeNumMinValue()));
            }
        } else {
            String allowedChars = groupingSeparator;
            if (requirement.getValue().negativeValuesAllowed()) {
                // The minus goes before the separator, e.g. a "," separator with negatives allowed
                // gives "-,".
                allowedChars = "-" + allowedChars;
            }
            DecimalInputFilter2 decimalInputFilter2 = new DecimalInputFilter2();
            decimalInputFilter2.setAllowedChars(allowedChars);
            dialogInputView.setFilters(new InputFilter[]{decimalInputFilter2});

            if (ThemeUtils.isLiveFormattingEnabled()) {
                dialogInputView.addTextChangedListener(
                        new NumberTextWatcher(dialogInputView,
                                groupingSeparator,
                                dec, 0,
                                requirement.getValue().getTypeNumMaxValue(),
                                requirement.getValue().getTypeNumMinValue()));
            }
        }
    }

    private void setupOkButton() {
        okButton.setOnClickListener(this::onOkClicked);
        okButton.setText(R.string.fragment_referral_code_checked_button);
    }

    private void setupViews() {
        setupOkButton();
        setupCancelButton();
        bindRequirement();
    }

    /**
     * Trims, drops all whitespace and turns commas into dots. One trailing dot is then cut unless
     * the string is just a dot, e.g. "1 234,5" gives "1234.5", "12," gives "12." and then "12",
     * and "." stays ".".
     */
    private String normalizeInput(Editable text) {
        String normalized = text.toString().trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
        if ((normalized.length() > 1 && normalized.endsWith(".")) || normalized.endsWith(",")) {
            return normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private String signPrefix(Requirement.Value value) {
        // A minus key is offered only when the minimum is below zero, e.g. a min of -10 gives "-",
        // while a min of 0 or a null value gives "".
        return value != null && value.getTypeNumMinValue() < 0 ? "-" : "";
    }

    /**
     * Returns the STR maximum length when it is positive. In every other case it returns 100000: a
     * null requirement or value, a NUM type, or a maximum of 0 or less.
     */
    private int maxInputLength() {
        if (requirement == null) {
            return 100000;
        }

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return 100000;
        }

        if (value.getValueType() == Requirement.ValueType.STR) {
            int max = value.getTypeStrMaxLen();
            return max > 0 ? max : 100000;
        }

        return 100000;
    }

    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onDismiss();
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Without a listener nothing is parsed or stored and the dialog only dismisses. Otherwise the
     * requirement's value is overwritten in place before onConfirm, so the owner receives the
     * edited object. A null requirement or value goes straight to onConfirm.
     */
    private void onOkClicked(View v) {
        if (listener != null) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.STR) {
                        // Text values are stored trimmed but otherwise as typed.
                        value.setCurrentValue(input.getText().toString().trim());
                    } else if (value.getValueType() == Requirement.ValueType.NUM) {
                        String currentValue;
                        // Normalising comes first, so spaces are gone and separators are dots by
                        // the time fromDisplayDigits runs.
                        if (ThemeUtils.useDisplayDigits()) {
                            currentValue = NumberUtils.fromDisplayDigits(normalizeInput(input.getText()));
                        } else {
                            currentValue = normalizeInput(input.getText());
                        }
                        // The same isDecimalValue() test used when setting up the field picks the
                        // parser, so a decimal field is stored as a decimal and a whole-number
                        // field as an integer.
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDecimal(currentValue));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseInteger(currentValue));
                        }
                    }
                }
            }
            listener.onConfirm(requirement, position);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(this::onCancelClicked);
        cancelButton.setText(R.string.app_cancel);
    }

    /**
     * Does nothing for a null requirement. For a non-null one the name always goes into the
     * comment view, but the field is left untouched when the value is null or neither STR nor NUM.
     */
    private void bindRequirement() {
        if (requirement != null) {
            commentView.setText(requirement.getName());
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.STR) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(value.getStringValue());

                    // maxInputLength never returns less than 1, so a STR value always gets this
                    // length filter.
                    int maxLength = maxInputLength();
                    if (maxLength > 0) {
                        InputFilter[] filters = new InputFilter[]{
                                new InputFilter.LengthFilter(maxLength)
                        };
                        input.setFilters(filters);
                    }
                } else if (value.getValueType() == Requirement.ValueType.NUM) {
                    String dec = NumberUtils.getDecimalSeparator();
                    String groupingSeparator = NumberUtils.getGroupingSeparator();
                    if (value.isDecimalValue()) {
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        // Accepted keys are the ten digits and the locale decimal separator, plus
                        // a minus sign only when the minimum is negative.
                        input.setKeyListener(DigitsKeyListener.getInstance("0123456789" + dec + signPrefix(value)));
                    } else {
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setKeyListener(DigitsKeyListener.getInstance("0123456789" + signPrefix(value)));
                    }

                    // The value is filled before the filters and watcher are attached, so the
                    // prefilled text does not pass through them.
                    fillValue(requirement, input);

                    applyInputFilters(requirement, input, dec, groupingSeparator);
                }
            }
        }
    }

    private void fillValue(Requirement requirement, EditText currentValueView) {
        Requirement.Value value = requirement.getValue();
        if (value != null) {
            if (value.isDecimalValue()) {
                if (requirement.getValue().isDecimalValue()) {
                    // The value is narrowed to float, and both the fraction-digit count and the
                    // formatted string come from that float.
                    float decValue = (float) value.getDecimalValue();
                    String stringValue = String.valueOf(decValue);
                    int numAfterDecPoint = NumberUtils.countFractionDigits(decValue);
                    if (numAfterDecPoint > 0) {
                        fractionFormat.setMinimumFractionDigits(0);
                        DecimalFormatter decimalFormatter = new DecimalFormatter(fractionFormat, numAfterDecPoint);
                        stringValue = decimalFormatter.format(String.valueOf(stringValue), decValue);
                    } else {
                        // With no fraction digits the value is printed through an int cast, e.g.
                        // 12.0 gives 12.
                        stringValue = plainFormat.format((int) decValue);
                    }
                    currentValueView.setText(NumberUtils.toDisplayDigits(stringValue));
                } else {
                    String stringValue = String.valueOf(requirement.getValue().getNumberValue());
                    stringValue = NumberUtils.toDisplayDigits(stringValue);
                    currentValueView.setText(NumberUtils.toDisplayDigits(stringValue));
                }
            } else {
                double decValue = value.getDecimalValue();
                // A non-zero decimal value is used in place of the number value and truncated
                // toward zero, e.g. 7.9 shows as 7 and -2.5 as -2.
                if (decValue != 0) {
                    String stringValue = String.valueOf((long) decValue);
                    currentValueView.setText(NumberUtils.toDisplayDigits(stringValue));
                } else {
                    long numberValue = value.getNumberValue();
                    // Without live formatting the digits are formatted once here; with it they are
                    // set as plain digits.
                    if (!ThemeUtils.isLiveFormattingEnabled()) {
                        String stringValue = String.valueOf(numberValue);
                        stringValue = NumberUtils.toDisplayDigits(stringValue);
                        currentValueView.setText(NumberUtils.formatNumber(stringValue));
                    } else {
                        currentValueView.setText(NumberUtils.toDisplayDigits(String.valueOf(numberValue)));
                    }
                }
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater contextThemeWrapper = LayoutInflater.from(getContext());

        View view = contextThemeWrapper.inflate(R.layout.input_dialog_auth, container, false);

        // The title feature must be requested before the dialog's content is set, which is why
        // this happens while the view is still being created.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        commentView = view.findViewById(R.id.card_auth_comment);
        input = view.findViewById(R.id.card_auth_code);
        okButton = view.findViewById(R.id.card_auth_ok);
        cancelButton = view.findViewById(R.id.card_auth_cancel);

        // Runs after the four views are found, since setupViews uses them without null checks.
        setupViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // 90% of the screen width, e.g. 972 px on a 1080 px screen, with the height fitting
            // the content and a transparent window background.
            int width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * onConfirm receives the requirement already updated in place, together with the position
     * given to setPosition.
     */
    public interface Listener {
        void onConfirm(Requirement requirement, int position);

        void onDismiss();
    }
}
