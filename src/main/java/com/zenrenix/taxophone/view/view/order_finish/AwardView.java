/*
 * Builds a tip screen for the active order. The client types or steps a tip amount and picks which
 * stored card, wallet row or add-new row pays it. The amount lives in the tips Requirement loaded
 * from the active order's crew type. amountWatcher normalises every edit of the EditText and
 * writes the parsed number back into that requirement, while the plus and minus buttons change the
 * requirement first and then render it into the text. Payment rows are rebuilt from PaymentManager
 * state by refreshPaymentOptions, and selectedPayment records the choice as either a stored card
 * id or a marker id. elementsClickable gates most row and step taps, and AwardListener receives
 * button-enable, error and message callbacks.
 */
package com.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.view.BasePaymentOptionView;
import com.zenrenix.taxophone.view.view.PaymentOptionItemView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import app.crew.RequirementsAdapter;
import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import requirements.RequirementsManager;

/**
 * Uses the card icons, animations, toast and isUpdatingCards helpers of BasePaymentOptionView.
 * initLayout runs from the constructor, so views, tips and the watcher are ready once construction
 * returns.
 */
public class AwardView extends BasePaymentOptionView {

    /**
     * Matches a whole string of two or more zeros, e.g. "00", which onTextChanged collapses to
     * "0".
     */
    private final Pattern zeroPattern = Pattern.compile("^0{2,}$");
    /**
     * Matches zeros followed by nonzero digits, e.g. "007" gives group "7", which onTextChanged
     * writes back on its own.
     */
    private final Pattern leadingZerosPattern = Pattern.compile("^0+([1-9]+)$");
    /**
     * Reads the fraction length from a printf-style currency format: "%.2f" yields group "2",
     * while a format of another shape, such as "%d", leaves getMaxDecimals at 0.
     */
    private final Pattern formatPattern = Pattern.compile("^%.(\\d+)f.*");
    /**
     * Used with matches(), so it only fits text that ends in a second dot after a first one. For
     * example "1.5." gives group "1.5", which drops the extra separator.
     */
    private final Pattern decimalPattern = Pattern.compile("^(.+?\\..+)\\.");

    private AccelerationAttrNumber attrNumber;
    private LinearLayout cardsContainer;
    private View minusButton, plusButton;
    private ImageView confirmedImage;
    private TextView confirmedMessage;
    private ProgressBar progressBar;
    private NestedScrollView optionsScroller;
    private View whiteFlap;

    /**
     * Kept in a field because the watcher removes and re-adds itself around its own setText calls;
     * without the removal those writes would run the watcher again.
     */
    private TextWatcher amountWatcher;
    /**
     * Captured once at construction. The watcher maps it to '.' before parsing, and setIntegerText
     * maps '.' back to it for display.
     */
    private final String decimalSeparator = NumberUtils.getDecimalSeparator();
    private final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();
    private final ArrayList<PaymentOptionItemView> cardOptions = new ArrayList<>();
    /**
     * Field initialisers run after the super constructor, so getContext() is already set here. The
     * row is reused by showUpdatingCards rather than recreated.
     */
    private final PaymentOptionItemView updatingOption = new PaymentOptionItemView(getContext());

    private PaymentOptionItemView addCardOption;
    private PaymentOptionItemView googlePayOption;
    private PaymentOptionItemView sberPayOption;
    private PaymentOptionItemView sbpOption;


    /**
     * Toggled by onTextChanged when local digits are in use, so that the pass caused by its own
     * setText is skipped.
     */
    private boolean ignoreTextChange;
    /**
     * When false, card, wallet, add-card and step taps leave the selection and amount unchanged.
     * The sberPay and sbp click handlers still update PaymentManager's adding flags first.
     */
    private boolean elementsClickable = true;
    /**
     * Null when there is no active order. In that case the step buttons are never bound, and most
     * readers check it before use.
     */
    private Requirement tips;

    /**
     * Starts with the empty id, which the update*Option methods treat as no choice, so the first
     * wallet or card row built becomes selected.
     */
    private PaymentItem selectedPayment = new PaymentItem("");

    private AwardListener listener;

    public AwardView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Called only from addCardView after the row is put into cardOptions, so the non-empty check
     * passes on that path.
     */
    private void updateCardOption(PaymentOptionItemView option, CardForStorage card) {
        if (!cardOptions.isEmpty()) {

            // Default selection: with no choice or the "update" marker, the first card rendered
            // takes the selection and keeps its sberPay flag. Later cards then see a real id and
            // stay unselected unless their id matches.
            if (selectedPayment.getCardId().equals("") || selectedPayment.getCardId().equals("update")) {
                selectedPayment = new PaymentItem(card.getCardId());
                selectedPayment.setSberPay(card.isSberPayCard());
            }

            // Selection compares card ids, so any row whose card id equals the chosen id renders
            // as selected.
            boolean isSelected = selectedPayment.getCardId().equals(card.getCardId());

            // Brand checks run in this order, so a card reporting more than one brand gets the
            // first matching icon. Cards matching none fall back to the generic bank card icon.
            Drawable brandImage;
            if (card.isBrandVisa()) {
                brandImage = isSelected ? getCheckedVisa() : getUncheckedVisa();
            } else if (card.isBrandMasterCard()) {
                brandImage = isSelected ? getCheckedMastercard() : getUncheckedMastercard();
            }else if (card.isSberPayCard()) {
                brandImage = isSelected ? getCheckedSberPay() : getUncheckedSberPay();
            } else if (card.isSbp()) {
                brandImage = isSelected ? getCheckedSBP() : getUncheckedSBP();
            } else {
                brandImage = isSelected ? getCheckedBankCard() : getUncheckedBankCard();
            }

            option.setCardImage(brandImage, false, false);

            // For isSbp cards, the number is filled into a localised title template and trimmed;
            // other rows show the number as is.
            if (card.isSbp()) {
                String title =
                        String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim();
                option.setTitle(title);
            } else {
                option.setTitle(card.getNumber());
            }

            option.setCheckIcon(isSelected ? getCheckedIcon() : getUncheckedIcon());
            // Unselected rows are dimmed to 35% opacity rather than hidden.
            option.setAlpha(isSelected ? 1.0f : 0.35f);
        }
    }

    /**
     * Runs only from addGooglePayOption, which refreshPaymentOptions calls before any card row.
     * With no choice yet, the "google_pay" row therefore takes the default ahead of stored cards.
     */
    private void updateGooglePayOption() {
        if (googlePayOption != null) {
            if (selectedPayment.getCardId().equals("") || selectedPayment.getCardId().equals("update")) {
                selectedPayment = new PaymentItem("google_pay");
            }
            boolean isSelected = selectedPayment.getCardId().equals("google_pay");

            googlePayOption.setActiveTitle(isSelected);

            Drawable checkIcon = isSelected ? getCheckedIcon() : getUncheckedIcon();
            googlePayOption.setCheckIcon(checkIcon);

            Drawable mainIcon = getGooglePayIcon(isSelected);

            googlePayOption.setCardImage(mainIcon, true, false);
            googlePayOption.setAlpha(isSelected ? 1.0f : 0.35f);
        }
    }

    /**
     * Registers the row in cardOptions and in the container before styling it, because
     * updateCardOption needs cardOptions to be non-empty.
     */
    private void addCardView(final CardForStorage card, final boolean sberPayCard) {
        final PaymentOptionItemView option = new PaymentOptionItemView(getContext());
        option.setClickListener(v -> onCardSelected(card, sberPayCard, v));
        option.setTitle(card.getNumber());
        option.setRemoveCardImageVisibility(false);
        cardOptions.add(option);
        cardsContainer.addView(option);
        updateCardOption(option, card);

    }

    /**
     * A card limit of 0 means no limit. With limit 3, a count of 2 allows another card and a count
     * of 3 does not.
     */
    private boolean canAddCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return isPaymentAvailable()
                && (paymentManager.getCardLimit() == 0
                || paymentManager.getCardCount() < paymentManager.getCardLimit());
    }

    /**
     * With bank cards enabled every card passes, even null. Otherwise only non-null cards flagged
     * isSbp or isSberPayCard are shown, since && binds tighter than ||.
     */
    private boolean isCardAvailable(CardForStorage card) {
        boolean bankCardEnabled = PaymentManager.getInstance().isBankCardEnabled();
        return bankCardEnabled || card != null && (card.isSbp() || card.isSberPayCard());
    }

    private boolean isPaymentAvailable() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.isCardPaymentEnabled() && !paymentManager.isCardPaymentBlocked();
    }

    private boolean isGooglePayAvailable() {
        return PaymentManager.getInstance().isGooglePayEnabled();
    }

    /**
     * Active shows the icon at full alpha 255 with the add check icon and takes taps; inactive
     * dims it to 75 of 255 and ignores taps. mutate() keeps this alpha change from reaching other
     * users of the drawable's shared state.
     */
    private void updateSberPayOption(boolean active) {
        PaymentOptionItemView option = sberPayOption;
        if (option != null) {
            option.setTitle(R.string.add_sber_pay);
            Drawable icon = getCheckedSberPay();
            if (active) {
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setAlpha(255);
                    option.setCardImage(icon, true, true);
                }
                option.setActiveTitle(true);
                option.setCheckIcon(getAddCheckIcon(true));
                option.setClickable(true);
            } else {
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setAlpha(75);
                    option.setCardImage(icon, true, true);
                }
                option.setActiveTitle(false);
                option.setCheckIcon(getUncheckedSberPay());
                option.setClickable(false);
            }
        }
    }

    /**
     * Follows the same styling rules as updateSberPayOption, applied to sbpOption. A null field,
     * as after an updating state, makes this a no-op.
     */
    private void updateSbpOption(boolean active) {
        PaymentOptionItemView option = sbpOption;
        if (option != null) {
            option.setTitle(R.string.add_sbp_pay);
            Drawable icon = getCheckedSBP();
            if (active) {
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setAlpha(255);
                    option.setCardImage(icon, true, true);
                }
                option.setActiveTitle(true);
                option.setCheckIcon(getAddCheckIcon(true));
                option.setClickable(true);
            } else {
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setAlpha(75);
                    option.setCardImage(icon, true, true);
                }
                option.setActiveTitle(false);
                option.setCheckIcon(getUncheckedSBP());
                option.setClickable(false);
            }
        }
    }

    /**
     * Keeps the EditText text and the tips value in step. onTextChanged trims runs of zeros.
     * afterTextChanged normalises separators, limits fraction digits, clamps to the requirement's
     * range and writes the text back, then stores the parsed number.
     */
    private TextWatcher createAmountWatcher() {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                EditText txtEditText = attrNumber.getEditText();

                String inputText = charSequence.toString();

                // Setting the localized text re-enters this callback once; that pass is skipped.
                if (ThemeUtils.usesArabicDigits()) {
                    if (ignoreTextChange) {
                        ignoreTextChange = false;
                        return;
                    } else {
                        ignoreTextChange = true;
                        String localizedText = NumberUtils.toLocalDigits(inputText);
                        txtEditText.setText(localizedText);
                    }
                }

                // Both patterns run on the text as it arrived in this callback, before any
                // local-digit rewrite takes effect.
                Matcher zeroMatcher = zeroPattern.matcher(inputText);
                Matcher leadingZerosMatcher = leadingZerosPattern.matcher(inputText);

                // The watcher is detached around setText so the rewrite does not re-enter. The
                // cursor is then moved to the end of the new text.
                if (zeroMatcher.matches()) {
                    txtEditText.removeTextChangedListener(amountWatcher);
                    txtEditText.setText("0");
                    txtEditText.addTextChangedListener(amountWatcher);
                    txtEditText.setSelection(txtEditText.length());
                } else if (leadingZerosMatcher.matches() && leadingZerosMatcher.groupCount() == 1) {
                    txtEditText.removeTextChangedListener(amountWatcher);
                    inputText = leadingZerosMatcher.group(1);
                    txtEditText.setText(inputText);
                    txtEditText.addTextChangedListener(amountWatcher);
                    txtEditText.setSelection(txtEditText.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // min stays 0 unless the requirement gives a positive minimum. max starts at
                // Integer.MAX_VALUE, and likewise only a positive maximum replaces it.
                double min = 0;
                String test;

                String inputText = editable.toString();
                EditText txtEditText = attrNumber.getEditText();

                if (!inputText.isEmpty()) {

                    double max = Integer.MAX_VALUE;

                    if (tips != null && tips.getValue() != null && tips.getValue().getTypeNumMinValue() > 0.0)
                        min = tips.getValue().getTypeNumMinValue();

                    if (tips != null && tips.getValue() != null && tips.getValue().getTypeNumMaxValue() > 0.0)
                        max = tips.getValue().getTypeNumMaxValue();

                    // Fraction digits allowed by the currency format, e.g. 2 for "%.2f" and 0 when
                    // the format has none.
                    double decimalLimit = getMaxDecimals();

                    // Detached for the whole rewrite below and re-attached after it, so one
                    // normalising pass runs per edit. The empty-text branch keeps it attached, so
                    // the "0" written there passes through this method once more.
                    txtEditText.removeTextChangedListener(amountWatcher);

                    // The separator is normalised to '.' so the checks and parsing below only deal
                    // with a dot; with a ',' separator "12,5" becomes "12.5".
                    if (ThemeUtils.usesLatinDigits()) {
                        if (!decimalSeparator.equals(".")) {
                            inputText = inputText.replace(decimalSeparator, ".");
                        }
                    } else {
                        if (!decimalSeparator.equals(".")) {

                            // Every character the \D class matches becomes '.', which is where the
                            // local separator turns into the dot handled below.
                            inputText = inputText.replaceAll("[\\D]", ".");
                        }
                    }

                    // Leading local zero digits are dropped unless a dot follows them, so a value
                    // below one keeps its single zero before the separator.
                    if (ThemeUtils.usesArabicDigits() && inputText.startsWith("٠")) {
                        inputText = inputText.replaceFirst("^٠+(?=[^.])", "");
                    }

                    if (inputText.contains(".")) {
                        try {
                            // Collapses a doubled separator: "1..5" becomes "1.5".
                            if (inputText.contains(".."))
                                inputText = inputText.replace("..", ".");

                            // With no fraction digits allowed, a trailing dot is removed: "12."
                            // becomes "12".
                            if (decimalLimit == 0 && inputText.endsWith("."))
                                inputText = inputText.substring(0, inputText.length() - 1);

                            // One character is cut from the end once the fraction passes the
                            // limit. With limit 2, "1.234" has fraction "234" of length 3 >= 3, so
                            // it becomes "1.23".
                            if (decimalLimit > 0) {
                                String fraction = inputText.substring(inputText.indexOf(".") + 1);
                                if (fraction.length() >= (decimalLimit + 1)) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }
                            }

                            final Matcher decimalMatcher = decimalPattern.matcher(inputText);

                            if (decimalMatcher.matches() && decimalMatcher.groupCount() == 1) {
                                inputText = decimalMatcher.group(1);
                            }

                            double value;

                            // Parsing works on Latin digits and rounds to 2 places. A malformed
                            // string throws NumberFormatException, and the catch below empties the
                            // field.
                            if (ThemeUtils.usesLatinDigits()) {
                                value = NumberUtils.round(Double.parseDouble(inputText != null ? inputText : ""), 2);
                            } else {
                                value = NumberUtils.round(Double.parseDouble(NumberUtils.toLatinDigits(inputText)), 2);
                            }

                            if (ThemeUtils.usesArabicDigits()) {
                                inputText = NumberUtils.toLocalDigits(inputText);
                            }

                            PaymentManager paymentManager = PaymentManager.getInstance();

                            // Out-of-range values are replaced by the bound printed with the
                            // payment amount format. For example, with max 500 the text "750.5"
                            // becomes 500 formatted by getAmountFormat().
                            if (value < min) {
                                txtEditText.setText(String.format(paymentManager.getAmountFormat(), min));
                            } else if (value > max) {
                                txtEditText.setText(String.format(paymentManager.getAmountFormat(), max));
                            } else {
                                // In-range text is written back with the device separator
                                // restored, so "12.5" shows as "12,5" where ',' is the separator.
                                if (!decimalSeparator.equals(".") && inputText != null) {
                                    txtEditText.setText(inputText.replaceAll("\\.", decimalSeparator));
                                } else {
                                    txtEditText.setText(inputText);
                                }
                            }

                        } catch (NumberFormatException | NullPointerException ignored) {
                            txtEditText.setText("");
                        }

                    } else {

                        // Integer path, taken when the text has no separator. Empty text reads as
                        // "0", converted to a local digit when needed.
                        if (inputText.isEmpty()) {
                            test = "0";
                            if (ThemeUtils.usesArabicDigits()) {
                                test = NumberUtils.toLocalDigits("0");
                            }
                        } else {
                            test = inputText;
                        }

                        try {
                            // Whitespace is stripped first, so "1 000" parses as 1000. A value
                            // beyond int range throws and clears the field.
                            int intValue = Integer.parseInt(test.replaceAll("\\s", ""));

                            // Clamped the same way as the decimal path. An in-range value is
                            // written back via String.valueOf in Latin digits, dropping leading
                            // zeros, or as the checked text in local digits.
                            if (intValue < min) {
                                txtEditText.setText(String.format(PaymentManager.getInstance().getAmountFormat(), min));
                            } else if (intValue > max) {
                                txtEditText.setText(String.format(PaymentManager.getInstance().getAmountFormat(), max));
                            } else {
                                if (ThemeUtils.usesLatinDigits()) {
                                    txtEditText.setText(String.valueOf(intValue));
                                } else {
                                    txtEditText.setText(NumberUtils.toLocalDigits(test));
                                }
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            txtEditText.setText("");

                            if (e != null) {
                                ErrorLogger.getInstance().logException(e);
                            }
                        }
                    }

                    txtEditText.addTextChangedListener(amountWatcher);

                } else {
                    // Clearing the field puts "0" back. The watcher is still attached here, so
                    // that write runs this method again with "0".
                    attrNumber.getEditText().setText("0");
                }

                // The cursor is moved to the end of whatever text is now present, so typing
                // continues after the last digit.
                if (attrNumber != null && attrNumber.getEditText() != null && attrNumber.getEditText().getText() != null && !attrNumber.getEditText().getText().toString().isEmpty()) {
                    attrNumber.getEditText().setSelection(attrNumber.getEditText().getText().length());
                }

                // Reads back the final text, not inputText, so the stored value matches what is
                // shown after clamping. ',' or the local separator is mapped to '.' and local
                // digits to Latin before parsing.
                try {
                    String tempInput = attrNumber.getEditText().getText().toString();

                    double value = 0;

                    if (!tempInput.isEmpty()) {
                        if (ThemeUtils.usesLatinDigits()) {
                            value = Double.parseDouble(tempInput.replace(",", "."));
                        } else {
                            String tempInput2 = tempInput.replace("٫", ".");
                            value = Double.parseDouble(NumberUtils.toLatinDigits(tempInput2));
                        }
                    }

                    if (tips != null && tips.getValue() != null) {
                        tips.getValue().setCurrentValue(value);
                    }
                } catch (NumberFormatException e) {
                    ErrorLogger.getInstance().logException(e);
                }

                // Re-evaluates the action button on each edit, but only while the view is on
                // screen.
                if (listener != null && isShown()) {
                    listener.setActionButtonEnabled(isPaymentValid());
                }
            }
        };
    }

    /**
     * Order matters here. The layout must be inflated before findViews, and findViews must run
     * before setupAmountInput touches attrNumber. loadTips must run before the step buttons bind,
     * because bindStepButton skips binding when tips or its value is null.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);

        loadTips();
        findViews();
        setupAmountInput();

        bindStepButton(plusButton, attrNumber.getEditText(), RequirementsAdapter.StepDirection.ADD, tips, decimalSeparator);
        bindStepButton(minusButton, attrNumber.getEditText(), RequirementsAdapter.StepDirection.SUB, tips, decimalSeparator);
    }

    /**
     * When isUpdatingCards(false) is true, the field is nulled so updateSberPayOption does nothing
     * for it. Otherwise the add row appears only when the feature is enabled, no such card is
     * stored, and both canAddPaymentOption and isSberPaySupported agree.
     */
    private void addSberPayOption() {
        if (isUpdatingCards(false)) {
            sberPayOption = null;
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if(paymentManager.isSberPayEnabled()) {
            if (!paymentManager.hasSberPayCard()) {
                if (canAddPaymentOption() && isSberPaySupported()) {
                    sberPayOption = new PaymentOptionItemView(getContext());
                    updateSberPayOption(true);
                    updateSbpOption(true);
                    sberPayOption.setClickListener(
                            v -> onSberPayClicked(paymentManager, v));
                    sberPayOption.setRemoveCardImageVisibility(false);
                    sberPayOption.showAsAddOption();
                    cardsContainer.addView(sberPayOption);
                }
            }
        }
    }

    /**
     * Same gating as addSberPayOption without the support check. The row is added after the
     * sberPay row and before the stored cards.
     */
    private void addSbpOption() {
        if (isUpdatingCards(false)) {
            sbpOption = null;
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if(paymentManager.isSbpEnabled()) {
            if (!paymentManager.hasSbpCard()) {
                if (canAddPaymentOption()) {
                    sbpOption = new PaymentOptionItemView(getContext());
                    updateSbpOption(true);
                    sbpOption.setClickListener(
                            v -> onSbpClicked(paymentManager, v));
                    sbpOption.setRemoveCardImageVisibility(false);
                    sbpOption.showAsAddOption();
                    cardsContainer.addView(sbpOption);
                }
            }
        }
    }

    /**
     * The "0" write passes through the attached amountWatcher, which stores 0 into the requirement
     * again.
     */
    public void resetAmount() {
        if (tips != null && tips.getValue() != null) tips.getValue().setCurrentValue(0.0);
        if (attrNumber != null) attrNumber.getEditText().setText("0");
    }

    /**
     * A null button, text field, direction, requirement or requirement value leaves the button
     * without a click listener, so taps on it do nothing.
     */
    private void bindStepButton(View button, EditText editText, RequirementsAdapter.StepDirection direction, Requirement requirement, String decimalSeparator) {
        if (button != null && editText != null && direction != null && requirement != null && requirement.getValue() != null)
            button.setOnClickListener(v -> onStepClicked(requirement, direction, editText, decimalSeparator, v));
    }

    /**
     * The watcher is stored in the field before registration because it refers to amountWatcher to
     * detach and re-attach itself.
     */
    private void setupAmountInput() {
        attrNumber.setAttrName(getResources().getString(R.string.award_amount_hint));
        amountWatcher = createAmountWatcher();
        attrNumber.getEditText().addTextChangedListener(amountWatcher);

        confirmedMessage.setText(R.string.award_success_msg);
    }

    /**
     * minusButton and plusButton are looked up inside attrNumber, so attrNumber must be found
     * first.
     */
    private void findViews() {
        attrNumber = findViewById(R.id.award_view_award);
        cardsContainer = findViewById(R.id.award_view_cards_container);
        minusButton = attrNumber.findViewById(R.id.value_minus);
        plusButton = attrNumber.findViewById(R.id.value_plus);
        confirmedImage = findViewById(R.id.transfer_confirmed_img);
        confirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
        optionsScroller = findViewById(R.id.payment_options_list_scroller);
        whiteFlap = findViewById(R.id.white_flap);
        progressBar = findViewById(R.id.load_progress);
    }

    /**
     * Without an active order tips stays null. Otherwise getTipsRequirement is given whatever crew
     * type the repository returns for the order's crew group id.
     */
    private void loadTips() {

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {

            int crewGroupId = order.getCrewGroupId();

            CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(crewGroupId);

            tips = RequirementsManager.getInstance().getTipsRequirement(crewType);

        }

    }

    /**
     * Valid only with non-blank text, at least one stored card or isPayOnGoogleEnabled, and a tips
     * value above 0. For example, stored cards present with an amount of 0 gives false.
     */
    private boolean isPaymentValid() {
        if (TextUtils.isEmpty(attrNumber.getEditText().getText().toString().trim()))
            return false;

        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isPayOnGoogleEnabled = paymentManager.isPayOnGoogleEnabled();
        List<CardForStorage> activeCardList = paymentManager.getCards();
        return (activeCardList != null && !activeCardList.isEmpty() || isPayOnGoogleEnabled)
                && tips != null
                && tips.getValue().getDecimalValue() > 0.0;
    }

    /**
     * Returns 0 when the currency format is empty, does not match formatPattern, or its digit
     * group fails to parse.
     */
    private double getMaxDecimals() {
        final String format = PaymentManager.getInstance().getCurrencyFormat();
        double decimals = 0;
        if (!format.isEmpty()) {
            final Matcher matcher = formatPattern.matcher(format);
            if (matcher.matches() && matcher.groupCount() == 1) {
                String decimalsString = matcher.group(1);

                if (decimalsString != null && !decimalsString.isEmpty()) {
                    try {
                        decimals = Double.parseDouble(decimalsString);
                    } catch (NumberFormatException e) {
                        ErrorLogger.getInstance().logException(e);
                        decimals = 0;
                    }
                }
            }
        }

        return decimals;
    }

    /**
     * Stores the tapped card with the sberPay flag captured when its row was built, then rebuilds
     * all rows so icons and alpha follow the new choice.
     */
    private void onCardSelected(CardForStorage card, boolean sberPayCard, View caller) {
        if (elementsClickable) {
            selectedPayment = new PaymentItem(card.getCardId());
            selectedPayment.setSberPay(sberPayCard);
            refreshPaymentOptions();
        }
    }

    /**
     * End listener for the add flows: turns all three add rows back to their active, tappable
     * state.
     */
    private void enableAddOptions() {
        updateSberPayOption(true);
        updateSbpOption(true);
        updateAddCardOption(true);
    }

    /**
     * Start listener: clears any shown message by passing null to showMessage.
     */
    private void notifyEditStart() {
        if (listener != null) {
            listener.showMessage(null);
        }
    }

    /**
     * The adding flags are set before the limit check, so they change even when the limit blocks
     * the tap. With animation enabled, the expand or collapse variant runs between the start and
     * end listeners, and enableAddOptions restores the rows at the end. Otherwise the selection
     * becomes "add_card" when the rows are clickable and canAddCard allows it.
     */
    private void onSberPayClicked(PaymentManager paymentManager, View caller) {

        paymentManager.setSbpAdding(false);
        paymentManager.setSberPayAdding(true);

        int cardLimit = paymentManager.getCardLimit();
        if (cardLimit == 0 || paymentManager.getCardCount() < cardLimit) {

            updateSberPayOption(false);
            updateAddCardOption(false);
            updateSbpOption(false);

            if (paymentManager.isSberPayAnimationEnabled()) {
                updateSberPayOption(false);
                updateAddCardOption(false);
                if (paymentManager.isSberPayExpandAnimation()) {
                    animateExpand(getStartListener(), getEndListener());
                } else {
                    animateCollapse(getStartListener(), getEndListener());
                }
            } else {
                paymentManager.setSberPayAdding(true);
                updateSberPayOption(false);
                updateAddCardOption(false);
                if (elementsClickable) {
                    if (canAddCard()) {
                        selectedPayment = new PaymentItem("add_card");
                        if (listener != null) {
                            listener.showMessage(null);
                        }
                    } else {
                        notifyCardLimit();
                    }
                }
            }
        } else {
            showToast(R.string.activity_add_card_limit);
        }
    }

    /**
     * Mirrors onSberPayClicked without animation. The flags are set first, then the limit is
     * checked, then "add_card" becomes the selection when rows are clickable and canAddCard allows
     * it. A full limit shows a toast instead.
     */
    private void onSbpClicked(PaymentManager paymentManager, View caller) {

        paymentManager.setSberPayAdding(false);
        paymentManager.setSbpAdding(true);

        int cardLimit = paymentManager.getCardLimit();
        if (cardLimit == 0 || paymentManager.getCardCount() < cardLimit) {
            updateSbpOption(false);
            updateAddCardOption(false);
            if (elementsClickable) {
                if (canAddCard()) {
                    selectedPayment = new PaymentItem("add_card");
                    if (listener != null) {
                        listener.showMessage(null);
                    }
                } else {
                    notifyCardLimit();
                }
            }

        }else {
            showToast(R.string.activity_add_card_limit);
        }
    }

    /**
     * The new value is floored at 0 first. If it then falls outside [min, max] (a max of 0 or
     * below sets no upper bound), ADD snaps to max and SUB snaps to min. For example, current
     * 90, step 20, max 100 gives 110, which is stored as 100.
     */
    private void onStepClicked(Requirement requirement, RequirementsAdapter.StepDirection stepDirection, EditText editText, String decimalSeparator, View caller) {
        if (elementsClickable) {
            if (requirement.getValue().isDecimalValue()) {
                double current = requirement.getValue().getDecimalValue();
                double max = requirement.getValue().getTypeNumMaxValue();
                double min = requirement.getValue().getTypeNumMinValue();
                double step = requirement.getValue().getTypeNumIncrement();

                // The sum is cast to float before the floor at 0 and the range check, so the
                // stored value carries float precision.
                float newValue = stepDirection == RequirementsAdapter.StepDirection.ADD ? (float) (current + step) : (float) (current - step);
                newValue = Math.max(0, newValue);

                if ((max <= 0 || newValue <= max) && newValue >= min) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    if (stepDirection == RequirementsAdapter.StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(max);
                    } else {
                        requirement.getValue().setCurrentValue(min);
                    }
                }

                setDecimalText(editText, requirement);
            } else {
                long current = requirement.getValue().getNumberValue();
                // max, min and step are truncated to whole numbers here, so a step of 2.5 moves
                // the value by 2.
                long max = (long) requirement.getValue().getTypeNumMaxValue();
                long min = (long) requirement.getValue().getTypeNumMinValue();
                long step = (long) requirement.getValue().getTypeNumIncrement();

                long newValue = stepDirection == RequirementsAdapter.StepDirection.ADD ? current + step : current - step;
                newValue = Math.max(0, newValue);

                if ((max <= 0 || newValue <= max) && newValue >= min) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    if (stepDirection == RequirementsAdapter.StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(max);
                    } else {
                        requirement.getValue().setCurrentValue(min);
                    }
                }

                // Rendered with setIntegerText, while the decimal branch uses setDecimalText. Both
                // setText calls go through amountWatcher.
                setIntegerText(requirement, editText, decimalSeparator);
            }
        }
    }

    /**
     * Only reached through scheduleScrollDown, 500 ms after it is posted.
     */
    private void scrollOptionsDown() {
        optionsScroller.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Unlike card and wallet taps, this does not rebuild the rows. It sets the "add_card" marker
     * and clears the message, or reports the card limit through showError.
     */
    private void onAddCardClicked(View caller) {
        PaymentManager.getInstance().setSberPayAdding(false);
        if (elementsClickable) {
            if (canAddCard()) {
                selectedPayment = new PaymentItem("add_card");
                if (listener != null) {
                    listener.showMessage(null);
                }
            } else {
                notifyCardLimit();
            }
        }
    }

    /**
     * The "google_pay" marker is matched by updateGooglePayOption during the rebuild that follows.
     */
    private void onGooglePayClicked(View caller) {
        if (elementsClickable) {
            selectedPayment = new PaymentItem("google_pay");
            refreshPaymentOptions();
        }
    }

    /**
     * For a decimal value with a non-dot separator, the float's text has its dot replaced and is
     * padded with zeros to the fraction length: 12.5 with ',' and length 2 gives "12,50". With a
     * '.' separator the float text is used as is, e.g. "12.5".
     */
    private void setIntegerText(Requirement requirement, EditText editText, String decimalSeparator) {
        final Requirement.Value value = requirement.getValue();
        if (value != null) {
            if (value.isDecimalValue()) {
                String decimalValueStr = String.valueOf((float) value.getDecimalValue());
                if (TextUtils.isEmpty(decimalValueStr) || decimalValueStr.contains(decimalSeparator) || decimalSeparator.equalsIgnoreCase(".")) {
                    editText.setText(decimalValueStr);
                } else {
                    decimalValueStr = decimalValueStr.replaceAll("[.]", decimalSeparator);
                    int separatorIndex = decimalValueStr.indexOf(decimalSeparator);
                    int decimalPartLength = decimalValueStr.substring(separatorIndex + 1).length();
                    if (decimalPartLength < value.getTypeNumFracLen()) {
                        final int numberOfZeros = value.getTypeNumFracLen() - decimalPartLength;
                        String zerosString = StringUtils.repeat("0", numberOfZeros);
                        decimalValueStr = decimalValueStr + zerosString;
                    }

                    editText.setText(decimalValueStr);
                }
            } else {
                editText.setText(String.valueOf(value.getNumberValue()));
            }
        }
    }

    /**
     * Does nothing without tips. When both the requirement and tips hold decimal values,
     * fractional amounts are shown through DecimalFormatter with the needed digits, and whole ones
     * through integerFormat, so 15.0 shows as a whole number.
     */
    private void setDecimalText(EditText editText, Requirement requirement) {
        if (tips == null || tips.getValue() == null)
            return;

        final Requirement.Value value = requirement.getValue();
        if (value != null) {
            if (value.isDecimalValue()) {
                if (tips.getValue().isDecimalValue()) {
                    float currentDecimalValue = (float) value.getDecimalValue();
                    String currentDecimalValueStr = String.valueOf(currentDecimalValue);
                    int currentDecimalPlacesCount = NumberUtils.getFractionDigits(currentDecimalValue);
                    if (currentDecimalPlacesCount > 0) {
                        // Changes the shared decimalFormat field itself, so the setting stays in
                        // place for later calls.
                        decimalFormat.setMinimumFractionDigits(0);
                        DecimalFormatter decimalFormatter = new DecimalFormatter(decimalFormat, currentDecimalPlacesCount);
                        editText.setText(decimalFormatter.format(currentDecimalValueStr, currentDecimalValue));
                    } else {
                        editText.setText(integerFormat.format((int) currentDecimalValue));
                    }
                } else {
                    editText.setText(String.valueOf(tips.getValue().getNumberValue()));
                }
            } else {
                editText.setText(String.valueOf(value.getNumberValue()));
            }
        }
    }

    /**
     * Whole amounts print with %d in Locale.US, so 150.0 shows "150", while fractional ones use
     * the payment amount format. Zero, negative or missing values show "0". Each write goes
     * through amountWatcher.
     */
    private void updateAmountText() {
        if (tips != null) {
            final Requirement.Value value = tips.getValue();
            if (value != null) {
                double decimalValue = value.getDecimalValue();
                if (decimalValue > 0) {
                    int intPart = (int) decimalValue;
                    if (decimalValue - intPart == 0) {
                        final String intValueStr = String.format(Locale.US, "%d", intPart);
                        attrNumber.getEditText().setText(intValueStr);
                    } else {
                        final String format = PaymentManager.getInstance().getAmountFormat();
                        final String formattedDecimal = String.format(format, decimalValue);
                        attrNumber.getEditText().setText(formattedDecimal);
                    }
                    return;
                }
            }
        }

        attrNumber.getEditText().setText("0");
    }

    /**
     * Added last by refreshPaymentOptions. Its click handler is onAddCardClicked, and
     * updateAddCardOption(true) gives it the active style.
     */
    private void addAddCardOption() {
        addCardOption = new PaymentOptionItemView(getContext());
        addCardOption.setClickListener(this::onAddCardClicked);
        addCardOption.setRemoveCardImageVisibility(false);
        addCardOption.showAsAddOption();
        cardsContainer.addView(addCardOption);
        updateAddCardOption(true);
    }

    private void notifyCardLimit() {
        if (listener != null) {
            listener.showError(R.string.activity_add_card_limit);
        }
    }

    /**
     * cardOptions is cleared first, since the rows from the previous build were already removed
     * from the container by refreshPaymentOptions.
     */
    private void addCardOptions() {
        cardOptions.clear();

        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        if (cards != null && !cards.isEmpty()) {
            for (CardForStorage card : cards) {
                if (isCardAvailable(card)) {
                    addCardView(card, card.isSberPayCard());
                }
            }
        }
    }

    /**
     * Styled before it is added, so a fresh default selection is decided while the row is built.
     */
    private void addGooglePayOption() {
        googlePayOption = new PaymentOptionItemView(getContext());
        googlePayOption.setTitle("Google Pay");
        googlePayOption.setRemoveCardImageVisibility(false);
        googlePayOption.setClickListener(this::onGooglePayClicked);
        updateGooglePayOption();
        cardsContainer.addView(googlePayOption);

    }

    /**
     * Rebuilds every row from scratch in a fixed order: Google Pay, the add-sberPay row, the
     * add-SBP row, stored cards, then add-card. The order decides which option wins the default
     * selection in updateCardOption/updateGooglePayOption. removeAllViews also detaches updatingOption.
     */
    private void refreshPaymentOptions() {
        // Clearing old rows first means repeated refreshes do not stack duplicate rows.
        cardsContainer.removeAllViews();
        if (isGooglePayAvailable()) {
            addGooglePayOption();
        }
        // Card, sberPayOption and sbpOption rows need card payment enabled and not blocked; the
        // add-card row also needs bank cards enabled.
        if (isPaymentAvailable()) {
            addSberPayOption();
            addSbpOption();
            addCardOptions();
            if (PaymentManager.getInstance().isBankCardEnabled()) {
                addAddCardOption();
            }
        }
        cardsContainer.setVisibility(VISIBLE);
    }

    /**
     * Inverse of showTransferConfirmed. Progress visibility is handled separately by
     * setProgressVisible.
     */
    public void showContent() {
        attrNumber.setVisibility(VISIBLE);
        optionsScroller.setVisibility(VISIBLE);
        cardsContainer.setVisibility(VISIBLE);
        confirmedImage.setVisibility(GONE);
        confirmedMessage.setVisibility(GONE);
    }

    /**
     * whiteFlap follows the progress bar, so both appear and disappear together.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        whiteFlap.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The inactive state keeps the previous title and only swaps the icons and tappability.
     */
    public void updateAddCardOption(boolean active) {
        if (addCardOption != null) {
            if (active) {
                addCardOption.setTitle(R.string.select_payment_options_add_card);
                addCardOption.setCardImage(getAddCardIcon(true), false, false);
                addCardOption.setActiveTitle(true);
                addCardOption.setCheckIcon(getAddCheckIcon(true));
                addCardOption.setClickable(true);
            } else {
                addCardOption.setCardImage(getAddCardIcon(false), false, false);
                addCardOption.setActiveTitle(false);
                addCardOption.setCheckIcon(getAddCheckIcon(false));
                addCardOption.setClickable(false);
            }
        }
    }

    /**
     * "update" counts as "no selection" in updateCardOption and updateGooglePayOption, so the next refresh selects the first
     * available option again.
     */
    public void showUpdatingCards() {

        selectedPayment = new PaymentItem("update");

        updatingOption.setCardImage(getUncheckedBankCard(), false, false);
        updatingOption.setTitle(R.string.select_payment_options_updating_cards);
        updatingOption.setActiveTitle(false);
        updatingOption.setCardProgress(true);
        updatingOption.setRemoveCardImageVisibility(false);
        updatingOption.setVisibility(VISIBLE);
        // The indexOfChild check keeps the row from being added twice, since a view that already
        // has a parent cannot be added again.
        if (cardsContainer.indexOfChild(updatingOption) == -1) {
            cardsContainer.addView(updatingOption);
        }
    }

    public void showTransferConfirmed() {
        attrNumber.setVisibility(GONE);
        optionsScroller.setVisibility(GONE);
        cardsContainer.setVisibility(GONE);
        confirmedImage.setVisibility(VISIBLE);
        confirmedMessage.setVisibility(VISIBLE);

        // Starts the image only when its drawable is Animatable; other drawables are just shown.
        if (confirmedImage.getDrawable() instanceof Animatable) {
            ((Animatable) confirmedImage.getDrawable()).start();
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Floors the value at 0, unlike getTipsValue, which returns the raw value; both give 0 without
     * tips.
     */
    public double getAwardAmount() {
        if (tips != null) {
            final Requirement.Value tipValue = tips.getValue();
            if (tipValue != null) {
                return Math.max(tipValue.getDecimalValue(), 0);
            }
        }

        return 0;
    }

    public PropertyAnimator.EndListener getEndListener() {
        return this::enableAddOptions;
    }

    /**
     * Prefers the client whose id matches the active order's client id, scanning a copy of the
     * repository list. With no order, an id of 0 or less, or no match, it falls back to the
     * current client.
     */
    @Override
    protected ClientInfo getSelectedClientInfo() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final CreatedOrder activeOrder = orderFacade.getActiveOrder();

        if (activeOrder != null) {
            final int clientId = activeOrder.getClientId();
            if (clientId > 0) {
                final List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
                if (clients != null && !clients.isEmpty()) {
                    for (ClientInfo client : new ArrayList<>(clients)) {
                        if (client != null && client.getId() == clientId) {
                            return client;
                        }
                    }
                }
            }
        }

        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    public PaymentItem getSelectedPaymentItem() {
        return selectedPayment;
    }

    public PropertyAnimator.EndListener getStartListener() {
        return this::notifyEditStart;
    }

    public Requirement getTips() {
        return tips;
    }

    public double getTipsValue() {
        if (tips != null) {
            Requirement.Value value = tips.getValue();
            if (value != null) {
                return value.getDecimalValue();
            }
        }

        return 0;
    }

    /**
     * attrNumber refreshes first, then the rows are rebuilt so isPaymentValid sees current cards.
     * The amount text is written last from the tips value.
     */
    @Override
    public void update() {
        attrNumber.update();
        refreshPaymentOptions();
        if (listener != null && isShown()) {
            listener.setActionButtonEnabled(isPaymentValid());
        }
        updateAmountText();
    }

    /** The payment rows are built again from the current cards. */
    public void refreshPaymentItems() {
        refreshPaymentOptions();
    }

    /** The typed tip is dropped and nothing is chosen to pay it with. */
    public void resetTips() {
        resetAmount();
        resetPayment();
    }

    /** Nothing is chosen to pay the tip with; the next refresh picks the first option again. */
    public void resetPayment() {
        selectedPayment = new PaymentItem("");
        refreshPaymentOptions();
    }

    /** The authorized card is tried again: the rows are locked while the add flow restarts. */
    public void retryPayment(PropertyAnimator.EndListener end) {
        runAction(getStartListener(), end);
    }

    /** The tip went through: the amount and options give way to the confirmation. */
    public void showAwardComplete() {
        setProgressVisible(false);
        showTransferConfirmed();
    }

    /** Back from the confirmation to the amount and the options. */
    public void clearCompletion() {
        showContent();
        setProgressVisible(false);
    }

    /** The tip is not paid: progress stops, rows take taps again and the choice is dropped. */
    public void cancelAward() {
        setProgressVisible(false);
        setListElementsClickable(true);
        resetPayment();
    }

    /**
     * Posted on the scroller itself with a 500 ms delay.
     */
    public void scheduleScrollDown() {
        optionsScroller.postDelayed(this::scrollOptionsDown, 500);
    }

    /**
     * Read by the click handlers at tap time, not when rows are built.
     */
    public void setListElementsClickable(boolean clickable) {
        elementsClickable = clickable;
    }

    public void setListener(AwardListener listener) {
        this.listener = listener;
    }

    /**
     * cardId holds a stored card id or a marker: "" for no choice, "update" while cards reload,
     * and "google_pay" or "add_card" for those rows.
     */
    public static class PaymentItem {

        private final String cardId;
        private boolean sberPay;

        public PaymentItem(String cardId) {
            this.cardId = cardId;
        }

        public String getCardId() {
            return cardId;
        }

        /**
         * Returns the same value as getCardId.
         */
        public String getId() {
            return cardId;
        }

        /** A card the client bound before, not one of the special rows. */
        public boolean isSavedCard() {
            return cardId != null && !cardId.isEmpty() && !"update".equals(cardId)
                    && !"google_pay".equals(cardId) && !"add_card".equals(cardId);
        }

        public boolean isSberPay() {
            return sberPay;
        }

        public void setSberPay(boolean sberPay) {
            this.sberPay = sberPay;
        }
    }

    /**
     * Implemented by the host. setActionButtonEnabled follows isPaymentValid, showError gets a
     * string resource id, and showMessage(null) is sent when an add flow starts.
     */
    public interface AwardListener {

        void setActionButtonEnabled(boolean isEnabled);

        void showError(int errorStringId);

        void showMessage(String message);

    }

}
