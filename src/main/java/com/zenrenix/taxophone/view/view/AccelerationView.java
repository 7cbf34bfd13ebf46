/*
 * Lets the user pick an acceleration for the active order and start it from a footer button. The
 * requirements come from the order's crew type, and their value types decide one of three layouts:
 * a list of boolean options, a single number field with minus and plus buttons, or a single
 * numeric value chosen from a dialog. initOnce loads the requirements, stores new copies of them
 * in RequirementsManager, resolves attrType and restores values saved as JSON in OrderFacade.
 * onBindData then builds the layout for that type. Edits go into singleRequirement first and reach
 * the shared requirements through syncIfChanged, while hasPendingChange switches the footer from
 * price text to an apply message.
 */
package com.zenrenix.taxophone.view.view;

import attrs.AccelerationAttrText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter2;
import com.zenrenix.taxophone.view.view.base.NumberTextWatcher;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;
import com.zenrenix.taxophone.view.view.special_transport_attrs.NumberRequirementView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.crew.RequirementAdapter;
import app.crew.RequirementsAdapter;
import requirements.RequirementsManager;
import app.order.OrderFacade;
import app.dialogs2.AttributeListDialog;
import app.payments.PaymentManager;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Implements the dialog listener because showAttrListDialog passes this view to
 * AttributeListDialog, which then reports the chosen value through onAttributeSelected.
 */
public class AccelerationView extends OverScrollBaseView implements AttributeListDialog.AttributeListListener {

    private TextView titleView;
    /**
     * Shown only for the BOOLEAN layout; the single-value layouts hide it.
     */
    private RecyclerView accelerationsRecycler;
    /**
     * Holds the one attribute view built for NUMBER or NUM_LIST, and is hidden when no such view
     * is bound.
     */
    private FrameLayout attrsContainer;
    private FooterButtonView footerButton;
    /**
     * Assigned only by bindTextAttr, so it stays null for the other layouts; setCanAccelerate dims
     * and disables it when present.
     */
    private View attrView;

    /**
     * numberField and the two step buttons are assigned only by bindNumberAttr, so every method
     * that touches them checks for null first.
     */
    private EditText numberField;
    private TextView attrNameView;
    /**
     * Assigned only by bindTextAttr; applyJsonValues and showAttrValue skip it while it is null.
     */
    private TextView attrValueView;
    private View minusButton;
    private View plusButton;

    /**
     * Created in bindBooleanList, which is also the only place that registers setAcceleration as a
     * click handler, so setAcceleration always finds it set.
     */
    private RequirementAdapter adapter;
    private List<Requirement> accelerations;
    /**
     * A new Requirement built from the first entry of accelerations. The number field and the list
     * dialog write into it, and syncRequirementValues copies its value to the shared requirements
     * that have the same id.
     */
    private Requirement singleRequirement;
    /**
     * Stays null until resolveAttrType picks a type; while it is null, bindByType binds nothing.
     */
    private AttrType attrType;
    private AccelerationListener listener;
    /**
     * Saved acceleration values parsed from OrderFacade. If the stored string is empty or fails to
     * parse, the previous array is kept.
     */
    private JsonArray attrsJson;

    private final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();
    private final DecimalFormat secondaryFormat = NumberFormats.getSecondaryFormat();
    /**
     * Captures the first run of digits in a name, allowing optional non-digits before it. For
     * "speed 15 min", group 1 is "15". A name with no digit does not match at all.
     */
    private final Pattern digitsPattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");

    /**
     * Guards initOnce; reload clears it so the load runs again.
     */
    private boolean initialized;
    /**
     * Set by accelerateNow only when a listener is present, read by isAccelerating, and cleared by
     * resetAccelerating.
     */
    private boolean accelerationCompleted = false;
    /**
     * Raised by afterTextChanged when it writes "0" into an emptied field; while it is set at the
     * check, the watcher returns before parsing.
     */
    private boolean suppressNumberWatcher;
    /**
     * Makes the nested onTextChanged call, caused by the watcher's own setText, clear the flag and
     * return, so that reformatting does not call itself again.
     */
    private boolean suppressTextWatcher;
    /**
     * Set by stepValue, setAcceleration and onAttributeSelected. While it is true, updateFooter
     * shows the apply message and a footer press starts acceleration instead of cancelling. It is
     * cleared by resetPending and on attach and detach.
     */
    private boolean hasPendingChange;

    private boolean listenOrderStateUpdate;
    /**
     * When false, setAcceleration and showAttrListDialog ignore input; setCanAccelerate also dims
     * the controls.
     */
    private boolean canAccelerate = true;
    /**
     * -1 means no value has been recorded. It is updated by setAcceleration and by the NUMBER path
     * of syncRequirementValues, and getLastAccelerationValue raises anything below 1 to 1.
     */
    private double lastAcceleration = -1;
    /**
     * Disposed by dismissDialog before a new attribute dialog is shown.
     */
    private Disposable activeDialog;

    /**
     * Starts HIDDEN and is only stored and returned for callers.
     */
    private DisplayState displayState = DisplayState.HIDDEN;

    /**
     * Only the layout and the static widgets are set up here; requirements and the layout type are
     * loaded later by initOnce.
     */
    public AccelerationView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Builds the NUM_LIST row: the attribute name and its value, where a tap opens the value
     * dialog. The requirement fetched here serves only as a presence check, because the row itself
     * shows singleRequirement through showAttrValue.
     */
    private void bindTextAttr() {
        Requirement requirement = getSingleAccelerationAttr();
        if (requirement != null) {
            accelerationsRecycler.setVisibility(GONE);

            attrView = new AccelerationAttrText(getContext());
            attrNameView = attrView.findViewById(R.id.attr_name);
            attrValueView = attrView.findViewById(R.id.attr_value);
            addAttrView(attrsContainer.getId(), attrView);

            // Has to run after attrNameView and attrValueView are looked up just above, because
            // showAttrValue skips any view that is still null.
            showAttrValue();

            attrView.setOnClickListener(this::onAttrClick);

            attrsContainer.setVisibility(VISIBLE);
        } else {
            attrsContainer.setVisibility(GONE);
        }
    }

    /**
     * Builds the NUMBER row: a text field between minus and plus buttons, limited to the keys
     * allowed for the value, then wired through bindNumberField.
     */
    private void bindNumberAttr() {
        if (singleRequirement != null) {
            accelerationsRecycler.setVisibility(GONE);

            AccelerationAttrNumber accelerationAttrNumber = new AccelerationAttrNumber(getContext());
            accelerationAttrNumber.setAttrName(singleRequirement.getName());
            accelerationAttrNumber.bindData();
            EditText editText = accelerationAttrNumber.getEditText();
            // Digit keys are accepted here, plus the decimal separator for decimal values and "-"
            // when negatives are allowed, in addition to the filters set in applyNumberFilters.
            String acceptedKeys = "0123456789";
            if (singleRequirement.getValue() != null) {
                if (singleRequirement.getValue().isDecimalValue()) {
                    acceptedKeys += NumberUtils.getDecimalSeparator();
                }
                if (singleRequirement.getValue().negativeValuesAllowed()) {
                    acceptedKeys += "-";
                }
            }
            editText.setKeyListener(DigitsKeyListener.getInstance(acceptedKeys));
            addAttrView(attrsContainer.getId(), accelerationAttrNumber);

            // The subviews are looked up in the new row; bindNumberField returns early if any of
            // the field or the buttons is missing.
            attrNameView = accelerationAttrNumber.findViewById(R.id.attr_name);
            minusButton = accelerationAttrNumber.findViewById(R.id.value_minus);
            numberField = accelerationAttrNumber.findViewById(R.id.number_value);
            plusButton = accelerationAttrNumber.findViewById(R.id.value_plus);

            bindNumberField();

            attrsContainer.setVisibility(VISIBLE);
        }
        else {
            attrsContainer.setVisibility(GONE);
        }
    }

    /**
     * Turns the first number in a requirement's name into its acceleration value, for example
     * "Level 5" gives 5.0. A null requirement, an empty name, a name without digits or a parse
     * error each give 1.
     */
    private double parseNameNumber(Requirement requirement) {
        if (requirement == null) {
            return 1;
        }
        String requirementName = requirement.getName();
        if (requirementName == null || requirementName.isEmpty()) {
            return 1;
        }
        Matcher matcher = digitsPattern.matcher(requirementName.toLowerCase());
        if (!matcher.matches() || matcher.groupCount() == 0) {
            return 1;
        }
        String digits = matcher.group(1);
        if (digits == null || digits.isEmpty()) {
            return 1;
        }
        try {
            return Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            logging.ErrorLogger.getInstance().logError(e);
            return 1;
        }
    }

    /**
     * The layout must be inflated before findViews looks up its ids, and findViews must run before
     * the scroll listener, the footer and the title are set on those views.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);

        loadAccelerationsJson();
        findViews();
        initRecyclerScroll();
        bindAcceleratePicker();
        setTitle();
    }

    /**
     * accelerations must be set first, because getSingleAccelerationAttr builds singleRequirement
     * from that field.
     */
    private void loadRequirements() {
        accelerations = getAccelerationsList();
        singleRequirement = getSingleAccelerationAttr();
    }

    /**
     * If any argument is missing, or the requirement has no value, no click handler is attached
     * and the button stays inert.
     */
    private void bindStepButton(View button, EditText editText, RequirementsAdapter.StepDirection direction, Requirement requirement, String decimalSeparator) {
        if (button == null
                || editText == null
                || direction == null
                || requirement == null
                || requirement.getValue() == null) {
            return;
        }
        button.setOnClickListener(v -> stepValue(requirement, direction, editText, decimalSeparator, v));
    }

    /**
     * Parses the saved accelerations string into attrsJson. A null or empty string, or a
     * JsonParseException, leaves the previous array in place; parse errors are logged.
     */
    private void loadAccelerationsJson() {
        String accelerationsJson = OrderFacade.getInstance().getAccelerationsJson();
        if (accelerationsJson != null && !accelerationsJson.isEmpty()) {
            try {
                attrsJson = JsonParser.parseString(accelerationsJson).getAsJsonArray();
            } catch (JsonParseException e) {
                logging.ErrorLogger.getInstance().logError(e);
            }
        }
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        footerButton = findViewById(R.id.accelerate_button);
    }

    /**
     * With several entries, the type becomes BOOLEAN when every non-null entry is an acceleration;
     * the first entry that is not an acceleration sets it to null and stops the loop. For example,
     * [accel, null, accel] gives BOOLEAN and [accel, plain] gives null. With one entry, the type
     * follows its value type. An empty list, an unknown value type or a null value leaves the
     * previous type unchanged.
     */
    private void resolveAttrType() {
        if (accelerations == null || accelerations.isEmpty()) {
            return;
        }

        if (accelerations.size() > 1) {
            for (Requirement requirement : accelerations) {
                if (requirement == null) {
                    continue;
                }
                if (!requirement.isAcceleration()) {
                    attrType = null;
                    break;
                }
                attrType = AttrType.BOOLEAN;
            }
        } else {
            Requirement requirement = accelerations.get(0);
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                if (value.getValueType() == Requirement.ValueType.NUM) {
                    attrType = AttrType.NUMBER;
                }
                else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                    attrType = AttrType.NUM_LIST;
                }
                else if (value.getValueType() == Requirement.ValueType.BOOL) {
                    attrType = AttrType.BOOLEAN;
                }
            }
        }
    }

    /**
     * When the crew type is unknown, the order-level flag is used instead; a false result makes
     * updateFooter put "~" before the price.
     */
    private boolean isCrewTypeFinal(CrewType currentCrewType) {
        if (currentCrewType == null) {
            return OrderFacade.getInstance().isEstimateFinal();
        }
        return currentCrewType.isEstimateIsFinal();
    }

    /**
     * With a pending change, the footer and the controls are disabled before accelerateNow runs.
     * Without a change, the press counts as a cancel and is reported to the listener.
     */
    private void onAcceleratePressed(View view) {
        if (hasPendingChange) {
            footerButton.setEnabled(false);
            setCanAccelerate(false);
            accelerateNow();
        }
        else if (listener != null) {
            listener.onAccelerateCanceled();
        }
    }

    private void onAttrClick(View view) {
        showAttrListDialog();
    }

    /**
     * Steps the value by its increment, then clamps it. A negative result is first raised to 0,
     * and a result outside [min, max] is replaced by the bound on the side of the step. For
     * example, with min 0.5, max 2 and increment 0.5, adding to 2.0 gives 2.5, which is stored as
     * 2; subtracting from 0.5 gives 0, which is stored as 0.5. With min -5, stepping down from 0
     * stops at 0.
     */
    private void stepValue(Requirement requirement,
                           RequirementsAdapter.StepDirection direction,
                           EditText editText,
                           String decimalSeparator,
                           View v) {
        hasPendingChange = true;
        if (requirement.getValue().isDecimalValue()) {
            double value = requirement.getValue().getDecimalValue();
            double maxValue = requirement.getValue().getTypeNumMaxValue();
            double minValue = requirement.getValue().getTypeNumMinValue();
            double typeNumIncrement = requirement.getValue().getTypeNumIncrement();
            if (direction == RequirementsAdapter.StepDirection.ADD) {
                value += typeNumIncrement;
            } else {
                value -= typeNumIncrement;
            }
            // The stepped decimal is narrowed to float before it is stored.
            float validValue = Math.max(0, (float)value);
            if (validValue <= maxValue && validValue >= minValue) {
                requirement.getValue().setCurrentValue(validValue);
            } else {
                if (direction == RequirementsAdapter.StepDirection.ADD) {
                    requirement.getValue().setCurrentValue(maxValue);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                }
            }
            // The decimal branch writes formatted text and the integer branch writes plain digits.
            // Writing into the number field fires its watcher, which parses the text back into
            // singleRequirement and syncs it when it lies within range, so stepping reaches the
            // shared requirements through the watcher.
            showRequirementValue(editText, requirement);
        } else {
            long value = requirement.getValue().getNumberValue();
            long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
            long minValue = (long) requirement.getValue().getTypeNumMinValue();
            long typeNumIncrement = (long) requirement.getValue().getTypeNumIncrement();
            if (direction == RequirementsAdapter.StepDirection.ADD) {
                value += typeNumIncrement;
            } else {
                value -= typeNumIncrement;
            }
            long validValue = Math.max(0, value);
            if (validValue <= maxValue && validValue >= minValue) {
                requirement.getValue().setCurrentValue(validValue);
            } else {
                if (direction == RequirementsAdapter.StepDirection.ADD) {
                    requirement.getValue().setCurrentValue(maxValue);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                }
            }
            setFormattedText(requirement, editText, decimalSeparator);
        }
        // hasPendingChange is already true, so the footer switches to the apply message.
        updateFooter();
    }

    /**
     * Dropping focus and taking it back lets a tap on a field that already has focus select the
     * whole value again, so that typing replaces it.
     */
    private static void selectTextOnClick(EditText editText, View view) {
        if (editText.getText() == null) {
            return;
        }
        editText.clearFocus();
        editText.requestFocus();
        editText.selectAll();
    }

    private static void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
        if (hasFocus && editText.getText() != null) {
            editText.selectAll();
        }
    }

    /**
     * For BOOLEAN, each saved object's "bool_value" is written into the shared requirement with
     * the same "id"; a missing or null "bool_value" counts as false. For the numeric types, only
     * the first saved object is read. When its "id" matches singleRequirement, its "num_value" is
     * stored and shown, and the method returns. Every other outcome, including no saved data, no
     * match or an exception, ends by writing "0" into whichever value view exists.
     */
    private void applyJsonValues() {
        if (attrsJson != null && attrsJson.size() > 0 && singleRequirement != null) {
            if (attrType == AttrType.BOOLEAN) {
                for (JsonElement element : attrsJson) {
                    if (element == null) {
                        continue;
                    }
                    JsonObject attr = element.getAsJsonObject();
                    if (attr == null) {
                        continue;
                    }
                    try {
                        // A missing "id" throws here; the catch below logs it, and only this
                        // element is skipped.
                        long id = attr.get("id").getAsLong();
                        JsonElement boolElem = attr.get("bool_value");
                        boolean selected = boolElem != null && !boolElem.isJsonNull() && boolElem.getAsBoolean();

                        // The shared list is read again for every saved element; the inner loop
                        // stops at the first match that has a value.
                        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);

                        if (requirements != null && !requirements.isEmpty()) {
                            for (Requirement requirement : requirements) {
                                if (requirement == null || requirement.getRequirementId() != id) continue;
                                Requirement.Value value = requirement.getValue();
                                if (value != null) {
                                    value.setCurrentValue(selected);
                                    break;
                                }
                            }
                        }
                    } catch (Exception exp) {
                        logging.ErrorLogger.getInstance().logError(exp);
                    }
                }
            }
            else {
                JsonElement element = attrsJson.get(0);
                if (element != null && element.isJsonObject()) {
                    JsonObject attr = element.getAsJsonObject();
                    if (attr != null) {
                        try {
                            JsonElement idElem = attr.get("id");
                            JsonElement valueElem = attr.get("num_value");

                            if (idElem != null && !idElem.isJsonNull() && valueElem != null && !valueElem.isJsonNull()) {
                                long id = idElem.getAsLong();
                                double value = valueElem.getAsDouble();

                                if (singleRequirement.getRequirementId() == id) {
                                    Requirement.Value requirementValue = singleRequirement.getValue();
                                    if (requirementValue != null) {
                                        if (requirementValue.isDecimalValue()) {
                                            requirementValue.setCurrentValue(value);
                                        } else {
                                            // Integer requirements truncate the saved number, so a
                                            // saved 2.9 is stored as 2.
                                            requirementValue.setCurrentValue((long) value);
                                        }
                                        // The value is shown only in the view that matches the
                                        // type. If that view is not bound yet,
                                        // showRequirementValue returns without writing anything.
                                        if (attrType == AttrType.NUMBER) {
                                            showRequirementValue(numberField, singleRequirement);
                                        } else if (attrType == AttrType.NUM_LIST) {
                                            showRequirementValue(attrValueView, singleRequirement);
                                        }
                                        return;
                                    }
                                }
                            }
                        } catch (Exception exp) {
                            logging.ErrorLogger.getInstance().logError(exp);
                        }
                    }
                }
            }
        }

        if (numberField != null) {
            numberField.setText(String.valueOf(0));
        }
        if (attrValueView != null) {
            attrValueView.setText(String.valueOf(0));
        }
    }

    /**
     * Pushes singleRequirement to the shared requirements only when its value is non-negative and
     * differs from lastAcceleration; singleRequirement is used without a null check. Integer
     * NUMBER values are compared with the truncated last value, so with last at -1 a value of 0 is
     * pushed. For fractional NUM_LIST values, both sides are truncated: 2.3 after 2.7 compares 2
     * with 2, and nothing is pushed.
     */
    private void syncIfChanged() {
        Requirement.Value requirementValue = singleRequirement.getValue();
        if (requirementValue != null) {
            if (attrType == AttrType.NUMBER) {
                if(requirementValue.isDecimalValue()) {
                    double value = requirementValue.getDecimalValue();
                    if (value != lastAcceleration && value >= 0) {
                        syncRequirementValues();
                    }
                } else {
                    long value = requirementValue.getNumberValue();
                    if (value != (long) lastAcceleration && value >= 0) {
                        syncRequirementValues();
                    }
                }
            } else if (attrType == AttrType.NUM_LIST) {
                double value = requirementValue.getDecimalValue();
                if (value - (int) value == 0) {
                    if (value != lastAcceleration && value >= 0) {
                        syncRequirementValues();
                    }
                } else {
                    if ((long)value != (long)lastAcceleration && value >= 0) {
                        syncRequirementValues();
                    }
                }
            }
        }
    }

    /**
     * Called only from stepValue's integer branch, which writes the value as plain digits without
     * grouping.
     */
    private void setFormattedText(Requirement requirement, EditText editText, String decimalSeparator) {
        Requirement.Value requirementValue = requirement.getValue();
        if (requirementValue != null) {
            if (requirementValue.isDecimalValue()) {
                String numberStr = String.valueOf((float) requirementValue.getDecimalValue());
                if(!TextUtils.isEmpty(numberStr) && !numberStr.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    numberStr = numberStr.replaceAll("[.]", decimalSeparator);

                    int pointIndex = numberStr.indexOf(decimalSeparator);
                    int precision = numberStr.substring(pointIndex + 1).length();

                    if(precision < requirementValue.getTypeNumFracLen()) {
                        numberStr += StringUtils.repeat("0", requirementValue.getTypeNumFracLen() - precision);
                    }
                }
                editText.setText(numberStr);
            } else {
                editText.setText(String.valueOf(requirementValue.getNumberValue()));
            }
        }
    }

    /**
     * Every caller passes singleRequirement, so the inner decimal check on singleRequirement
     * agrees with the outer one. A fractional value is formatted by DecimalFormatter with as many
     * fraction digits as the value has, and a whole value goes through decimalFormat as an int.
     * When number formatting is off, the text is passed through NumberUtils instead.
     */
    private void showRequirementValue(TextView fieldAttr, Requirement requirement) {
        Requirement.Value requirementValue = requirement.getValue();
        if (requirementValue == null || fieldAttr == null) {
            return;
        }
        if (requirementValue.isDecimalValue()) {
            if (singleRequirement.getValue().isDecimalValue()) {
                float floatValue = (float) requirementValue.getDecimalValue();
                String numberStr = String.valueOf(floatValue);
                int precision = NumberUtils.getFractionDigits(floatValue);
                if (precision > 0) {
                    // secondaryFormat is shared with showAttrValue, and this call leaves its
                    // minimum fraction digits set to 0.
                    secondaryFormat.setMinimumFractionDigits(0);
                    DecimalFormatter decimalFormatter = new DecimalFormatter(secondaryFormat, precision);
                    String formatted = decimalFormatter.format(numberStr, floatValue);
                    if (ThemeUtils.isNumberFormattingEnabled()) {
                        fieldAttr.setText(formatted);
                    } else {
                        fieldAttr.setText(NumberUtils.formatNumber(NumberUtils.unformatNumber(formatted)));
                    }
                } else {
                    if (ThemeUtils.isNumberFormattingEnabled()) {
                        fieldAttr.setText(decimalFormat.format((int) floatValue));
                    } else {
                        String formatted = decimalFormat.format((int) floatValue);
                        fieldAttr.setText(NumberUtils.formatNumber(NumberUtils.formatNumber(formatted)));
                    }
                }
            } else {
                if (ThemeUtils.isNumberFormattingEnabled()) {
                    fieldAttr.setText(String.valueOf(singleRequirement.getValue().getNumberValue()));
                } else {
                    fieldAttr.setText(NumberUtils.formatNumber(String.valueOf(singleRequirement.getValue().getNumberValue())));
                }
            }
        } else {
            long longValue = requirementValue.getNumberValue();
            if (ThemeUtils.isNumberFormattingEnabled()) {
                fieldAttr.setText(String.valueOf(longValue));
            } else {
                fieldAttr.setText(NumberUtils.formatNumber(String.valueOf(longValue)));
            }
        }
    }

    /**
     * setFilters replaces any filters already on the field. Decimal values get DecimalInputFilter.
     * Integer values get DecimalInputFilter2, which allows the group separator and also "-" when
     * negatives are permitted. A range-aware NumberTextWatcher is added only when number
     * formatting is on, with 0 fraction digits for integers.
     */
    private void applyNumberFilters(EditText numberTextView, String decimalSeparator, String groupSeparator) {
        if (singleRequirement.getValue().isDecimalValue()) {
            numberTextView.setFilters(new InputFilter[] {new DecimalInputFilter()});
            if (ThemeUtils.isNumberFormattingEnabled()) {
                numberTextView.addTextChangedListener(new NumberTextWatcher(numberTextView,
                        groupSeparator, decimalSeparator, singleRequirement.getValue().getTypeNumFracLen(),
                        singleRequirement.getValue().getTypeNumMaxValue(), singleRequirement.getValue().getTypeNumMinValue()));
            }
        } else {
            String allowedCharacters = groupSeparator;
            if (singleRequirement.getValue().negativeValuesAllowed()) {
                allowedCharacters = "-" + groupSeparator;
            }
            DecimalInputFilter2 decimalInputFilter2 = new DecimalInputFilter2();
            decimalInputFilter2.setAllowedChars(allowedCharacters);
            numberTextView.setFilters(new InputFilter[] {decimalInputFilter2});
            if (ThemeUtils.isNumberFormattingEnabled()) {
                numberTextView.addTextChangedListener(new NumberTextWatcher(numberTextView,
                        groupSeparator, decimalSeparator, 0,
                        singleRequirement.getValue().getTypeNumMaxValue(), singleRequirement.getValue().getTypeNumMinValue()));
            }
        }
    }

    /**
     * Shows the decimal value unless it is 0, in which case the long value is shown, so a decimal
     * requirement at 0 falls back to its number value. A whole value such as 3.0 goes through
     * decimalFormat as 3. A fractional value such as 2.25 is formatted by DecimalFormatter with
     * its own fraction digit count.
     */
    private void showAttrValue() {
        if (singleRequirement != null) {
            if (attrNameView != null) {
                attrNameView.setText(singleRequirement.getName());
            }
            if (attrValueView != null) {
                double value = 0;
                Requirement.Value requirementValue = singleRequirement.getValue();
                if (requirementValue != null) {
                    if (requirementValue.getDecimalValue() != 0) {
                        value = requirementValue.getDecimalValue();
                    } else {
                        value = requirementValue.getNumberValue();
                    }
                    int integerValue = (int) value;
                    if ((value - integerValue) == 0) {
                        attrValueView.setText(decimalFormat.format((int) value));
                    } else {
                        String valueStr = String.valueOf(value);
                        if (!valueStr.isEmpty()) {
                            int precision = NumberUtils.getFractionDigits((float) value);
                            DecimalFormatter decimalFormatter = new DecimalFormatter(secondaryFormat, precision);
                            attrValueView.setText(decimalFormatter.format(valueStr, value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the NUMBER row in order: step buttons, touch handlers, width, filters, then the
     * initial value.
     */
    private void bindNumberField() {
        if (attrNameView != null) {
            attrNameView.setText(singleRequirement.getName());
        }
        if (minusButton == null
                || numberField == null
                || plusButton == null
                || singleRequirement == null) {
            return;
        }
        String decimalSeparator = NumberUtils.getDecimalSeparator();
        String groupSeparator = NumberUtils.getGroupSeparator();

        bindStepButton(minusButton, numberField, RequirementsAdapter.StepDirection.SUB, singleRequirement, decimalSeparator);
        bindStepButton(plusButton, numberField, RequirementsAdapter.StepDirection.ADD, singleRequirement, decimalSeparator);

        setNumberFieldTouchHandlers(numberField);
        setNumberFieldMaxWidth(numberField);
        applyNumberFilters(numberField, decimalSeparator, groupSeparator);
        // The initial value is written before setNumberFieldTextWatcher adds its watcher, so
        // showing it neither parses nor syncs anything.
        showRequirementValue(numberField, singleRequirement);
        setNumberFieldTextWatcher(numberField);
    }

    /**
     * Hands RequirementsManager a new Requirement built from each non-null acceleration. The
     * boolean list, applyJsonValues and syncRequirementValues all read that store through
     * getRequirements(false). If every entry is null, nothing is saved.
     */
    private void copyRequirements() {
        if (accelerations == null || accelerations.isEmpty()) {
            return;
        }
        List<Requirement> copiedRequirements = new ArrayList<>();
        for (Requirement acceleration : accelerations) {
            if (acceleration != null) {
                copiedRequirements.add(new Requirement(acceleration));
            }
        }
        if (!copiedRequirements.isEmpty()) {
            RequirementsManager.getInstance().saveRequirements(copiedRequirements);
        }
    }

    private void setTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Opens the dialog only when the context is an AppCompatActivity, a single requirement exists
     * and input is allowed; the choice comes back through onAttributeSelected.
     */
    private void showAttrListDialog() {
        if (getContext() instanceof AppCompatActivity && singleRequirement != null && canAccelerate) {
            dismissDialog();
            FragmentActivity activity = (AppCompatActivity) getContext();
            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(singleRequirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Gives 0 when no payment options are loaded; updateFooter also clamps the result at 0.
     */
    private double getCurrentOrderAmnt() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null){
            return paymentOptions.getTotalSum();
        }
        return 0;
    }

    /**
     * Each call builds a new Requirement from the first acceleration, or returns null when there
     * is none.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerations != null && !accelerations.isEmpty()) {
            return new Requirement(accelerations.get(0));
        }
        return null;
    }

    /**
     * Input is disabled whether or not a listener is set, but the completion flag and the delivery
     * flow are set only when one is; enableAccelerate turns input back on.
     */
    private void accelerateNow() {
        setCanAccelerate(false);
        if (listener != null) {
            accelerationCompleted = true;
            OrderFacade.getInstance().setDeliveryFlow(true);
            listener.onAccelerateStarted();
        }
    }

    /**
     * Copies singleRequirement's value into every shared requirement with the same id. NUMBER
     * copies the decimal or long value and records it in lastAcceleration. NUM_LIST copies the
     * current value without touching lastAcceleration. BOOLEAN changes nothing.
     */
    private void syncRequirementValues() {
        Requirement.Value firstRequirementValue = singleRequirement.getValue();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);

        if (requirements == null || requirements.isEmpty() || firstRequirementValue == null) {
            return;
        }

        for (Requirement requirement : requirements) {
            if (requirement == null) continue;
            if (requirement.getRequirementId() == singleRequirement.getRequirementId()) {
                if (attrType == AttrType.NUMBER) {
                    if (firstRequirementValue.isDecimalValue()) {
                        double decimalValue = firstRequirementValue.getDecimalValue();
                        requirement.getValue().setCurrentValue(decimalValue);
                        lastAcceleration = decimalValue;
                    } else {
                        long longValue = firstRequirementValue.getNumberValue();
                        requirement.getValue().setCurrentValue(longValue);
                        lastAcceleration = longValue;
                    }
                } else if (attrType == AttrType.NUM_LIST) {
                    requirement.getValue().setCurrentValue(firstRequirementValue.getCurrentValue());
                }
            }
        }
    }

    /**
     * Makes the BOOL requirements behave like radio buttons: the one at the tapped position is
     * selected and the others are cleared, while entries of other types are left alone. For [Level
     * 2, Level 5], tapping position 1 selects "Level 5" and sets lastAcceleration to 5. Positions
     * match because the adapter shows the same shared list.
     */
    private void setAcceleration(int position) {
        if (!canAccelerate) {
            return;
        }
        hasPendingChange = true;
        // Runs before the values change, which is enough because with a pending change the footer
        // shows only the apply message.
        updateFooter();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(false);
        if (requirements != null && !requirements.isEmpty()) {
            for (int i = 0, requirementsSize = requirements.size(); i < requirementsSize; i++) {
                Requirement requirement = requirements.get(i);
                if (requirement == null) continue;
                Requirement.Value value = requirement.getValue();
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    boolean selected = i == position;
                    value.setCurrentValue(selected);
                    if (selected) {
                        lastAcceleration = parseNameNumber(requirement);
                    }
                }
            }
        }
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
    }

    /**
     * Limits the field to half the screen minus both buttons and four small margins. With a 1080
     * px screen, 120 px buttons and 16 px margins, the limit is 540 - 240 - 64 = 236 px.
     */
    private void setNumberFieldMaxWidth(EditText numberField) {
        Context context = getContext();
        int btnWidth = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int screenWidth = ScreenUtils.getScreenWidth();
        int margins = (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
        int maxWidth = (screenWidth / 2) - (btnWidth * 2) - margins;
        numberField.setMaxWidth(maxWidth);
    }

    /**
     * Formatting and "0"-filling happen here; the typed value is always stored in
     * singleRequirement, even out of range, but is pushed to the shared requirements only when it
     * lies within [min, max].
     */
    // The watchers put on the number field, taken off again when the view leaves the window.
    private final List<TextWatcher> numberWatchers = new ArrayList<>();

    /**
     * Returns the watcher it records, so adding the watcher and tracking it happen in one
     * expression.
     */
    private TextWatcher trackNumberWatcher(TextWatcher watcher) {
        numberWatchers.add(watcher);
        return watcher;
    }

    /**
     * Clears the list after removing the watchers, so a later bind starts tracking from empty.
     */
    private void removeNumberWatchers(EditText numberField) {
        for (TextWatcher watcher : numberWatchers) {
            numberField.removeTextChangedListener(watcher);
        }
        numberWatchers.clear();
    }

    private void addAttrView(int containerId, View attrView) {
        addViewToContainer(containerId, attrView);
    }

    /**
     * Adds the watcher that parses typed text into singleRequirement and syncs it.
     */
    private void setNumberFieldTextWatcher(EditText numberField) {
        numberField.addTextChangedListener(trackNumberWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When text input formatting is on, the text is reformatted. The nested call
                // caused by setText only clears suppressTextWatcher, so the reformat runs once per
                // edit.
                if (ThemeUtils.isTextInputFormatted()) {
                    if (suppressTextWatcher) {
                        suppressTextWatcher = false;
                        return;
                    }
                    suppressTextWatcher = true;
                    String formatted = NumberUtils.formatNumber(s.toString());
                    numberField.setText(formatted);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                suppressNumberWatcher = false;
                String text = s.toString();
                // An emptied field is refilled with "0" and the cursor is moved to the end, so the
                // field never stays blank.
                if (text.equals("")) {
                    suppressNumberWatcher = true;
                    numberField.setText("0");
                    numberField.setSelection(numberField.getText().length());
                }
                numberField.setSelection(numberField.getText().length());
                if (singleRequirement == null
                        || singleRequirement.getValue() == null) {
                    return;
                }
                if (suppressNumberWatcher) {
                    return;
                }
                // The normalized text is parsed as a double or a long, depending on the value
                // type.
                String number = TextUtils.isEmpty(text) ? "0" : normalizeNumberText(s);
                if (singleRequirement.getValue().isDecimalValue()) {
                    singleRequirement.getValue().setCurrentValue(NumberUtils.parseDouble(number));
                } else {
                    singleRequirement.getValue().setCurrentValue(NumberUtils.parseLong(number));
                }
                // The typed value stays in singleRequirement even when it is out of range. For
                // example, with range [1, 10], typing 12 stores 12 but syncs nothing.
                if (singleRequirement.getValue().isDecimalValue()) {
                    double enteredNumber = singleRequirement.getValue().getDecimalValue();
                    double maxSum = singleRequirement.getValue().getTypeNumMaxValue();
                    double minSum = singleRequirement.getValue().getTypeNumMinValue();
                    if (enteredNumber <= maxSum && enteredNumber >= minSum) {
                        syncIfChanged();
                    }
                } else {
                    long enteredLongNumber = singleRequirement.getValue().getNumberValue();
                    long maxSum = (long) singleRequirement.getValue().getTypeNumMaxValue();
                    long minSum = (long) singleRequirement.getValue().getTypeNumMinValue();
                    if (enteredLongNumber > maxSum || enteredLongNumber < minSum) {
                        return;
                    }
                    syncIfChanged();
                }
            }
        }));
    }

    /**
     * A tap and gaining focus both select the whole value, so new input replaces it.
     */
    private void setNumberFieldTouchHandlers(EditText numberField) {
        numberField.setOnClickListener(v -> selectTextOnClick(numberField, v));
        numberField.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(numberField, v, hasFocus));
    }

    /**
     * Reports scroll ability after each scroll. When the list can scroll neither way,
     * canScrollDown stays true, so a short list reports (true, false); otherwise it reflects
     * whether the list can still scroll down.
     */
    private void initRecyclerScroll() {
        accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = true;
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (recyclerView.canScrollVertically(1) || canScrollUp) {
                    canScrollDown = recyclerView.canScrollVertically(1);
                }
                if (listener != null) {
                    listener.onScrollChanged(canScrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Does nothing when there is no dialog or it is already disposed.
     */
    private void dismissDialog() {
        if (activeDialog != null && !activeDialog.isDisposed()) {
            activeDialog.dispose();
        }
    }

    /**
     * Removes whitespace, turns commas into dots and drops a trailing dot. For example, "1 250,"
     * becomes "1250." and then "1250", and "2,5" becomes "2.5".
     */
    private String normalizeNumberText(Editable s) {
        String number = s.toString().trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
        if (number.length() > 1 && number.endsWith(".") || number.endsWith(",")) {
            number = number.substring(0, number.length() - 1);
        }
        return number;
    }

    /**
     * With no resolved type, neither the list nor the container is set up.
     */
    private void bindByType() {
        if (attrType == null) {
            return;
        }
        switch (attrType) {
            case BOOLEAN:
                bindBooleanList();
                break;
            case NUMBER:
                bindNumberAttr();
                break;
            case NUM_LIST:
                bindTextAttr();
                break;
        }
    }

    /**
     * The list shows the shared requirements from RequirementsManager rather than the local
     * accelerations, and each tapped position goes to setAcceleration.
     */
    private void bindBooleanList() {
        attrsContainer.setVisibility(GONE);
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementAdapter(getContext());
        adapter.setOnItemClickListener(this::setAcceleration);
        List<Requirement> requirements =  RequirementsManager.getInstance().getRequirements(false);
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(adapter);
        accelerationsRecycler.setVisibility(VISIBLE);
    }

    /**
     * Sets the starting label; updateFooter later replaces it with price or apply text.
     */
    private void bindAcceleratePicker() {
        footerButton.setText(R.string.user_photo_select_dialog_negative);
        footerButton.setOnClickListener(this::onAcceleratePressed);
    }

    //Public

    public void resetAccelerating() {
        accelerationCompleted = false;
    }

    /**
     * The order matters: the requirements are loaded before copies are stored, the type is
     * resolved from them, and the saved JSON is applied last, because applyJsonValues needs the
     * type, singleRequirement and the shared store. Views are not bound here.
     */
    public void initOnce() {
        if (!initialized) {
            initialized = true;
            loadRequirements();
            copyRequirements();
            resolveAttrType();
            applyJsonValues();
        }
    }

    /**
     * The position indexes the requirement's list of numeric values; for values [1.0, 2.0, 3.0],
     * position 2 stores 3.0, shows it, syncs it and updates the footer. With an empty or null
     * list, only hasPendingChange is set.
     */
    @Override
    public void onAttributeSelected(Requirement requirement, int position) {
        if (requirement == null || !requirement.equals(singleRequirement)) {
            return;
        }
        hasPendingChange = true;
        Requirement.Value storedValue = singleRequirement.getValue();
        Requirement.Value sourceValue = requirement.getValue();
        List<Double> numListValues = sourceValue.getTypeNumListValues();
        if (numListValues != null && !numListValues.isEmpty()) {
            double value = numListValues.get(position);
            storedValue.setCurrentValue(value);
            showAttrValue();
            syncIfChanged();
            updateFooter();
        }
    }

    public boolean isAccelerating() {
        return accelerationCompleted;
    }

    public boolean isListenOrderStateUpdate() {
        return listenOrderStateUpdate;
    }

    /**
     * With the pending flag cleared, the footer goes back to price text.
     */
    public void resetPending() {
        hasPendingChange = false;
        updateFooter();
    }

    public boolean isListeningOrderStateUpdate() {
        return isListenOrderStateUpdate();
    }

    /** The footer stops pulsing while acceleration waits for the order's state. */
    public void stopPulse() {
        if (footerButton != null) {
            footerButton.clearAnimation();
        }
    }

    /** Back to the start: no acceleration made and no change pending. */
    public void reset() {
        resetAccelerating();
        resetPending();
    }

    /** The requirements and saved values are read again after the order changed. */
    public void restoreState() {
        reload();
    }

    /**
     * Logs the error and reports a fixed title resource to the listener, if one is set.
     */
    public void onCancelOrderError(Throwable throwable) {
        logging.ErrorLogger.getInstance().logError(throwable);
        if (listener != null) {
            listener.onError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Clearing initialized lets initOnce run again. The JSON is reloaded first, so applyJsonValues
     * sees the latest saved values.
     */
    public void reload() {
        initialized = false;
        loadAccelerationsJson();
        initOnce();
    }

    /**
     * Undoes the footer disabling done by onAcceleratePressed.
     */
    public void enableFooterButton() {
        if (footerButton != null) {
            footerButton.setEnabled(true);
        }
    }

    /**
     * Uses the crew type from the active order's group id when the id is positive and the
     * repository knows it; otherwise it uses the current crew type.
     */
    public List<Requirement> getAccelerationsList() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        CrewType preferredCrewType = null;
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            if (crewGroupId > 0) {
                preferredCrewType = CrewTypeRepository.getInstance().getCrewTypeById(crewGroupId);
            }
        }
        if (preferredCrewType != null) {
            return RequirementsManager.getInstance().getRequirementsForCrew(preferredCrewType);
        }
        CrewType fallbackCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        return RequirementsManager.getInstance().getRequirementsForCrew(fallbackCrewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Raises the unset value -1, and any value below 1, to 1; for example, 0.5 is reported as 1.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAcceleration, 1);
    }

    /**
     * Loads the requirements only when both fields are still null. It re-resolves the type and
     * refreshes the footer as side effects before answering.
     */
    public boolean isNumericAttr() {
        if (accelerations == null && singleRequirement == null) {
            loadRequirements();
        }
        resolveAttrType();
        updateFooter();
        return attrType == AttrType.NUM_LIST || attrType == AttrType.NUMBER;
    }

    /**
     * With a pending change, only the apply message is shown. Otherwise the price is shown, but
     * only when payment options, client and order are all present; if any is missing, the footer
     * is left as it is. The full sum is clamped at 0 and gets a "~" prefix when the estimate is
     * not final.
     */
    public void updateFooter() {
        if (hasPendingChange) {
            if (footerButton != null) {
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setTextWithType(R.string.accelearation_button_applay_msg, FooterButtonView.TextLayoutType.SINGLE);
            }
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();

        if (paymentOptions != null && client != null && order != null) {
            CrewType currentCrewType = CrewTypeRepository.getInstance().getCrewTypeById(order.getCrewGroupId());
            boolean orderTransactionPresent = paymentManager.isOrderTransactionPresent();
            double currentBonus = paymentOptions.getBonusSum();
            double maxBonus = client.getBonusMax();
            double fullSum = Math.max(getCurrentOrderAmnt(), 0);
            boolean isFinal = isCrewTypeFinal(currentCrewType);
            String prefix = isFinal ? "" : "~";
            String fullSumStr = String.format("%1$s%2$s", prefix, paymentManager.getPromoText(fullSum));
            // With an order transaction, the bonus is capped at the client's maximum: full 500,
            // bonus 120, maximum 100 shows 400 with 500 struck. Without a transaction, the whole
            // bonus applies and 380 is shown. Until the price is ready, only the struck price is
            // set.
            if (currentBonus > 0) {
                if (orderTransactionPresent) {
                    double bonusSum = Math.min(currentBonus, maxBonus);
                    double sumWithBonus = Math.max(fullSum - bonusSum, 0);
                    String discountFullSum = String.format("%1$s%2$s", prefix, paymentManager.getPromoText(sumWithBonus));
                    if (OrderFacade.getInstance().isPriceReady()) {
                        footerButton.setTextFromResource(discountFullSum, R.string.user_photo_select_dialog_negative, FooterButtonView.TextLayoutType.DOUBLE_WORD);
                        footerButton.setWithoutDiscountPrice(fullSumStr);
                    } else {
                        footerButton.setWithoutDiscountPrice(fullSumStr);
                    }
                } else {
                    double sumWithBonus = Math.max(fullSum - currentBonus, 0);
                    String discountFullSum = String.format("%1$s%2$s", prefix, paymentManager.getPromoText(sumWithBonus));
                    if (OrderFacade.getInstance().isPriceReady()) {
                        footerButton.setTextFromResource(discountFullSum, R.string.user_photo_select_dialog_negative, FooterButtonView.TextLayoutType.DOUBLE_WORD);
                        footerButton.setWithoutDiscountPrice(fullSumStr);
                    } else {
                        footerButton.setWithoutDiscountPrice(fullSumStr);
                    }
                }
            } else {
                if (OrderFacade.getInstance().isPriceReady()) {
                    footerButton.setTextFromResource(fullSumStr, R.string.user_photo_select_dialog_negative, FooterButtonView.TextLayoutType.DOUBLE_WORD);
                    footerButton.setWithoutDiscountPrice(null);
                } else {
                    footerButton.setWithoutDiscountPrice(null);
                    footerButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
                }
            }
        }
    }

    /**
     * Turns input back on and refreshes the footer text.
     */
    public void enableAccelerate() {
        setCanAccelerate(true);
        updateFooter();
    }

    /**
     * Input is enabled only when the price is ready; otherwise canAccelerate keeps its current
     * value.
     */
    @Override
    public void onBindData() {
        bindByType();
        if (OrderFacade.getInstance().isPriceReady()) {
            enableAccelerate();
        }
    }

    /**
     * Each attach drops any pending change and reapplies the saved values to the shared
     * requirements and the bound views.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hasPendingChange = false;
        loadAccelerationsJson();
        applyJsonValues();
    }

    /**
     * Removes only the watchers recorded through trackNumberWatcher, and drops any pending change.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (numberField != null) {
            removeNumberWatchers(numberField);
        }
        hasPendingChange = false;
        super.onDetachedFromWindow();
    }

    public void setAccelerationCompletedListener(AccelerationListener listener) {
        this.listener = listener;
    }

    /**
     * Disables the field, the buttons and the attribute row, and dims them to 0.45 alpha. The
     * recycler is only dimmed, because setAcceleration checks canAccelerate itself.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        float alpha = canAccelerate ? 1f : 0.45f;
        if (numberField != null) {
            numberField.setEnabled(canAccelerate);
            numberField.setAlpha(alpha);
        }
        if (minusButton != null) {
            minusButton.setEnabled(canAccelerate);
            minusButton.setClickable(canAccelerate);
            minusButton.setAlpha(alpha);
        }
        if (plusButton != null) {
            plusButton.setEnabled(canAccelerate);
            plusButton.setClickable(canAccelerate);
            plusButton.setAlpha(alpha);
        }
        if (attrView != null) {
            attrView.setEnabled(canAccelerate);
            attrView.setClickable(canAccelerate);
            attrView.setAlpha(alpha);
        }
        if (accelerationsRecycler != null) {
            accelerationsRecycler.setAlpha(alpha);
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState =displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderStateUpdate) {
        this.listenOrderStateUpdate = listenOrderStateUpdate;
    }

    /**
     * Only stored and returned for callers; this class never reads it otherwise.
     */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    // Listeners
    public interface AccelerationListener {
        /**
         * Called from accelerateNow after a pending change is applied.
         */
        void onAccelerateStarted();
        /**
         * Called on each list scroll from the listener set in initRecyclerScroll.
         */
        void onScrollChanged(boolean canVerticalScrollDown, boolean canVerticalScrollUp);
        /**
         * Receives a string resource id to use as the error title.
         */
        void onError(int errorTitle);
        /**
         * Called when the footer is pressed with no pending change.
         */
        void onAccelerateCanceled();
    }

    // Types
    public enum AttrType {
        /**
         * BOOLEAN is a list of several acceleration options, NUMBER is a single editable number,
         * and NUM_LIST is a single value picked from a dialog.
         */
        BOOLEAN,
        NUMBER,
        NUM_LIST
    }

    // Callback
    public interface Callback {
        void onDone();
    }

    public void resetSpecialAttrs() {
        NumberRequirementView.reset();
    }
}
