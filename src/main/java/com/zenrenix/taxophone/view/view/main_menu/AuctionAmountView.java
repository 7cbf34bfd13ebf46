/*
 * Provides an Android view for entering and stepping an auction price, checked against a minimum
 * and maximum derived from the current crew type and a base cost. refresh() pulls order, crew type
 * and payment state from OrderFacade, CrewTypeRepository and PaymentManager, writes the field and
 * then revalidates it. Each edit, typed or set in code, passes through one TextWatcher that caches
 * the parsed value, resizes the font and recolours the field. The plus and minus buttons step from
 * that cached value by the crew type's cost step. setDisplayMode must be called before refresh,
 * because the mode decides where the crew type, the base cost and the auction cost come from.
 * Results reach an AuctionListener, if one is set.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.text.DecimalFormat;
import java.text.ParseException;

import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import app.payments.PaymentManager;
import logging.ErrorLogger;

public class AuctionAmountView extends OverScrollBaseView {

    /**
     * Shared by every instance and built once from the first instance's context; clearIconCache
     * drops them so the next getter call builds them again.
     */
    static Drawable subIcon, addIcon;

    /**
     * One formatter shared by all instances and passed to each DecimalFormatter when an amount is
     * written into the field.
     */
    public static final DecimalFormat decimalFormat = NumberFormats.createDecimalFormat();

    private TextView hintView;
    private TextView infoView;
    private TextView titleView;
    private EditText amountInput;

    private View plusView;
    private View minusView;

    private TextView basePriceHintView;

    private FrameLayout draggableContainer;
    private TextView backToTariffView;

    private AuctionListener listener;
    /**
     * Starts as UNKNOWN, where getCurrentCrewType returns null, so until another mode is set the
     * step buttons stay hidden, no hint is shown and validation is skipped.
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    /**
     * Last amount read from the field, and the starting point for changeAmount. onTextChanged
     * updates it only while a listener is set and the watcher is enabled, and setAmount sets it
     * directly.
     */
    private Double cachedAmount;

    /**
     * Turned off around writes made in code so that onTextChanged does not overwrite cachedAmount
     * with the value just written.
     */
    private boolean watcherEnabled = true;
    /**
     * Holds the result of the last setErrorState call and is read by isAcceptable.
     */
    private boolean errorFree = true;

    public void relayoutHints() {
        // Does nothing until the required child views have been found.
        if (isViewIncomplete()) return;

        hintView.requestLayout();
        infoView.requestLayout();
        basePriceHintView.requestLayout();
    }

    @Override
    public void refresh() {
        // The order matters: the stored cost is synced and any default applied before the text is
        // reformatted, and validation runs last so it judges the final text.
        if (isViewIncomplete()) return;

        updateBackButtonVisibility();
        updateDraggableVisibility();
        updateHeaderAndHint();
        syncAuctionCost();
        resetAmountIfNeeded();
        formatAmountText();
        updateStepVisibility();
        updateBasePriceHint();
        updateValidationState();
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    public View getEditView() {
        return amountInput;
    }

    /**
     * Always true; whether the drag handle shows is decided separately by
     * updateDraggableVisibility, which shows it only in SELECT_CREW.
     */
    public boolean isDraggable() {
        return true;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    public boolean isAcceptable() {
        // An empty field passes even when errorFree is false, because getValue reads it as 0,
        // which fails any positive minimum.
        return errorFree || isAmountEmpty();
    }

    public static void clearIconCache() {
        subIcon = null;
        addIcon = null;
    }

    public AuctionAmountView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Callbacks from this view; none are sent while no listener is set.
     */
    public interface AuctionListener {

        void onAmountChanged(double amount);

        /**
         * Receives true only when the field is non-empty and out of range, and only while the view
         * is attached to a window.
         */
        void onValidityChanged(boolean isInvalid);

        void onBackToTariff();
    }

    public enum DisplayMode {

        MAIN_SCREEN,

        SELECT_CREW,

        UNKNOWN
    }

    private enum AmountStep {

        ADDITION,

        SUBTRACTION
    }


    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this view itself, which findViews needs, so the children exist before the
        // watcher and buttons are wired.
        inflater.inflate(R.layout.layout_select_crew_amnt_view, this, true);

        findViews();
        initTextWatcher();
        setupStepButtons();
        setupBackButton();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        amountInput = findViewById(R.id.request_view_amnt);
        hintView = findViewById(R.id.request_view_hint);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        basePriceHintView = findViewById(R.id.base_price_hint);
        basePriceHintView.setGravity(Gravity.CENTER_HORIZONTAL);
        minusView = findViewById(R.id.auction_amount_minus);
        plusView = findViewById(R.id.auction_amount_plus);
        infoView = findViewById(R.id.auction_info);
        // Stays hidden until the first setInfo call makes it visible.
        infoView.setVisibility(View.GONE);
        draggableContainer = findViewById(R.id.draggable_container);

        backToTariffView = findViewById(R.id.back_to_tariff);
        backToTariffView.setText(R.string.auction_back_to_tariff);
        backToTariffView.setPaintFlags(backToTariffView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initTextWatcher() {

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                titleView.setText(getHeader());
                if (listener != null && watcherEnabled) {
                    cachedAmount = getValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shrinks the font with text length: 10 characters or fewer use the normal size,
                // 11 to 16 the small size, and 17 or more the extra small size.
                int length = s.toString().length();

                int sizeInPx;

                if (length > 16) {
                    sizeInPx = (int) getResources().getDimension(R.dimen.auction_amount_text_size_extra_small);
                } else if (length > 10) {
                    sizeInPx = (int) getResources().getDimension(R.dimen.auction_amount_text_size_small);
                } else {
                    sizeInPx = (int) getResources().getDimension(R.dimen.auction_amount_text_size);
                }

                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);

                CrewType current = getCurrentCrewType();
                // Without a crew type there are no bounds, so only the font size is updated.
                if (current == null) {
                    return;
                }

                double min = getMinAmount(current);
                double max = getMaxAmount(current);
                double value = getValue();

                // Disables the minus button while the value is 0 or less, because setViewEnabled
                // treats true as disabled.
                setViewEnabled(minusView, value <= 0);

                // A bound of 0 or less means no limit on that side. Example: with min 100 and max
                // 0, 50 is an error and 5000 is not. Empty text reads as 0 and fails a positive
                // minimum; isAcceptable forgives that case.
                boolean isError = (value > max && max > 0) || (value < min && min > 0);

                setErrorState(isError);
                setInfo(isError);
            }
        });

        amountInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void setupBackButton() {
        backToTariffView.setOnClickListener(v -> onBackToTariffClick(v));
    }

    private void setupStepButtons() {
        minusView.setBackground(getSubValue());
        minusView.setOnClickListener(v -> onMinusClick(v));

        plusView.setBackground(getAddValue());
        plusView.setOnClickListener(v -> onPlusClick(v));
    }

    private void onBackToTariffClick(View v) {
        // Ignored while an order is in progress, the same condition under which
        // shouldHideBackToTariff hides the link.
        if (OrderFacade.getInstance().isOrderInProgress()) {
            return;
        }

        // The listener hears the main-screen cost from applyMainScreenCost first, then 0.0, then
        // onBackToTariff.
        applyMainScreenCost();

        if (listener != null) {
            listener.onAmountChanged(0.0);
        }

        notifyBackToTariff();
    }

    private void onMinusClick(View v) {
        clearAmountFocus();
        amountInput.clearFocus();

        changeAmount(AmountStep.SUBTRACTION);
    }

    private void onPlusClick(View v) {
        clearAmountFocus();
        amountInput.clearFocus();

        changeAmount(AmountStep.ADDITION);
    }

    /**
     * Returns true for every action, so the editor's default handling never runs; only DONE drops
     * focus and hides the keyboard.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountInput.clearFocus();
            hideKeyboard(v);
        }

        return true;
    }

    private void updateBackButtonVisibility() {
        boolean isHidden = shouldHideBackToTariff();

        backToTariffView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    private void updateStepVisibility() {
        boolean isAvailable = isStepAvailable();

        int visibility = isAvailable ? View.VISIBLE : View.GONE;

        if (minusView != null) {
            minusView.setVisibility(visibility);
        }

        if (plusView != null) {
            plusView.setVisibility(visibility);
        }
    }

    private void updateBasePriceHint() {
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        OrderPreliminaryInfo preliminary = OrderFacade.getInstance().getPreliminaryInfo();
        double base = getBaseCost(crewType, preliminary);

        // A base of 0 or less means there is no base price to show, so the text is cleared and the
        // hint hidden.
        if (base <= 0) {
            basePriceHintView.setText(null);
            basePriceHintView.setVisibility(View.GONE);

            return;
        }

        String floatFormat = PaymentManager.getInstance().getPriceFormat();

        // The base is formatted with the payment price format, then inserted into the localized
        // hint message.
        basePriceHintView.setText(String.format(getResources().getString(R.string.base_price_hint_msg), String.format(floatFormat, base)));
        basePriceHintView.setVisibility(View.VISIBLE);
    }

    private void updateDraggableVisibility() {
        boolean isVisible = displayMode == DisplayMode.SELECT_CREW;

        draggableContainer.setVisibility(isVisible ? VISIBLE : GONE);
    }

    private void updateHeaderAndHint() {
        if (titleView != null) {
            titleView.setText(getHeader());
        }

        if (hintView != null) {
            hintView.setText(getHint());
        }
    }

    /**
     * Writes the stored auction cost into the field when it differs from the parsed value by at
     * least 1e-9.
     */
    private void syncAuctionCost() {
        double value = getValue();
        double auctionCost = getAuctionCost();

        if (isSameAmount(value, auctionCost)) {
            return;
        }

        // A cost of 0 or less is never written, so in that case the text already in the field
        // stays.
        if (auctionCost > 1e-09) {
            // setAmount writes with the watcher off and sets cachedAmount itself.
            setAmount(auctionCost);
        }
    }

    private void resetAmountIfNeeded() {
        // Also replaces any entered amount with the default whenever the auction is disabled.
        if (isAmountEmpty() || !isAuctionEnabled()) {
            applyDefaultAmount();
        }
    }

    private void formatAmountText() {
        String text = amountInput != null && amountInput.getText() != null ? amountInput.getText().toString() : "";

        String floatFormat = getFloatFormatOrDefault();

        // A literal "0" becomes the minimum tariff amount; any other text is parsed and
        // reformatted, so empty or unparseable text becomes 0, for example "0.00" under a "%.2f"
        // format.
        double amount = "0".equals(text) ? getMinValue() : getValue();

        if (amountInput != null) {
            amountInput.setText(String.format(floatFormat, amount));
        }
    }

    private CrewType getCurrentCrewType() {
        // In SELECT_CREW the crew type comes from the created order's crew group; no order, or
        // UNKNOWN mode, gives null.
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            return CrewTypeRepository.getInstance().getCurrentCrewType();
        }

        if (displayMode == DisplayMode.SELECT_CREW) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            return order != null ? CrewTypeRepository.getInstance().getCrewTypeById(order.getCrewGroupId()) : null;
        }

        return null;
    }

    /**
     * Priority: in SELECT_CREW, the created order's default auction cost; in MAIN_SCREEN, the
     * preliminary cost for the crew type; otherwise the minimum cost of the repository's current
     * crew type, not the argument's, or 0 if there is none.
     */
    private double getBaseCost(CrewType crewType, OrderPreliminaryInfo preliminary) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        if (displayMode == DisplayMode.SELECT_CREW && order != null) {
            return order.getAuctionDefaultCost();
        }

        if (displayMode == DisplayMode.MAIN_SCREEN && preliminary != null) {
            return preliminary.getCostForCrewGroup(crewType).getCost();
        }

        CrewType fallback = CrewTypeRepository.getInstance().getCurrentCrewType();

        return fallback != null ? fallback.getMinCost() : 0.0;
    }

    private double getMaxAmount(CrewType crewType) {
        OrderPreliminaryInfo preliminary = OrderFacade.getInstance().getPreliminaryInfo();

        // The percentage bound applies only when preliminary info exists and the percent is
        // positive; otherwise the crew type's fixed maximum is used.
        if (preliminary != null && crewType.getAuctionMaxPercent() > 0) {
            double base = getBaseCost(crewType, preliminary);

            // Example: base 200 with a 20 percent maximum gives 200 + 2 * 20 = 240.
            return base + (base / 100) * crewType.getAuctionMaxPercent();
        }

        return crewType.getMaxAuctionCost();
    }

    private double getMinAmount(CrewType crewType) {
        OrderPreliminaryInfo preliminary = OrderFacade.getInstance().getPreliminaryInfo();

        if (preliminary != null && crewType.getAuctionMinPercent() > 0) {
            double base = getBaseCost(crewType, preliminary);

            // Example: base 200 with a 10 percent minimum gives 180. A percent above 100 would go
            // negative, so the result is clamped to 0.
            return Math.max(0, base - (base / 100) * crewType.getAuctionMinPercent());
        }

        return crewType.getMinAuctionCost();
    }

    private void changeAmount(AmountStep step) {
        CrewType crewType = getCurrentCrewType();

        if (crewType == null) {
            return;
        }

        double minAmount = getMinAmount(crewType);
        double maxAmount = getMaxAmount(crewType);
        double costStep = getCostStep(crewType);

        // Steps from cachedAmount, not from the field text; if cachedAmount was never set, which
        // happens when no listener is set, the first step starts at 0.
        double currentAmount = cachedAmount != null ? cachedAmount : 0.0;
        double newAmount = currentAmount;

        switch (step) {
            case ADDITION:
                newAmount = currentAmount + costStep;
                break;
            case SUBTRACTION:
                newAmount = currentAmount - costStep;
                break;
        }

        // Example: cached 5, step 10, subtract gives -5, clamped to 0; that is treated as no error
        // and disables the minus button.
        newAmount = Math.max(0, newAmount);

        if (newAmount <= 0) {
            setErrorState(false);
            setInfo(false);
            setViewEnabled(minusView, true);
        } else if (newAmount < minAmount) {
            setErrorState(true);
            setInfo(true);
            setViewEnabled(minusView, false);
        } else if (newAmount > maxAmount) {
            setErrorState(true);
            setInfo(true);
            setViewEnabled(minusView, false);
        } else {
            setErrorState(false);
            setInfo(false);
            setViewEnabled(minusView, false);
        }

        String floatFormat = PaymentManager.getInstance().getFloatFormat();

        // Writing the text fires the watcher, whose afterTextChanged repeats these checks on the
        // parsed value.
        amountInput.setText(String.format(floatFormat, newAmount));
    }

    private void applyMainScreenCost() {
        OrderPreliminaryInfo preliminary = OrderFacade.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
        // Uses getDefaultRequestAmount when there is no preliminary info or no current crew type.
        double cost = preliminary != null && crewType != null ? preliminary.getCostForCrewGroup(crewType).getCost() : getDefaultRequestAmount();

        // A negative cost leaves the field untouched, but the listener below still receives it.
        if (cost >= 0) {
            DecimalFormatter formatter = new DecimalFormatter(decimalFormat, PaymentManager.getInstance().getDecimalPlaces());
            formatter.format(String.valueOf(cost), cost);
            amountInput.setText(formatter.format(String.valueOf(cost), cost));
        }

        if (listener != null) {
            listener.onAmountChanged(cost);
        }
    }

    private void notifyBackToTariff() {
        if (listener != null) {
            listener.onBackToTariff();
        }
    }

    private void applyDefaultAmount() {
        double requestAmount = getDefaultRequestAmount();

        // A negative default leaves the field as it is.
        if (requestAmount >= 0) {
            DecimalFormatter formatter = new DecimalFormatter(decimalFormat, PaymentManager.getInstance().getDecimalPlaces());
            formatter.format(String.valueOf(requestAmount), requestAmount);
            amountInput.setText(formatter.format(String.valueOf(requestAmount), requestAmount));
        }
    }

    private String getHeader() {
        Resources resources = getResources();
        String text = resources.getString(R.string.auction_your_price_msg);

        return StringUtils.capitalize(text);
    }

    private String getHint() {
        CrewType crewType = getCurrentCrewType();

        if (crewType != null) {
            double minAuctionAmount = getMinAmount(crewType);
            double maxAuctionAmount = getMaxAmount(crewType);

            String floatFormat = PaymentManager.getInstance().getPriceFormat();

            // Each part is blank when its bound is 0 or less, and trimming drops the joining
            // space; if both are blank the method returns null, which clears the hint.
            String hint = String.format("%s %s", minAuctionAmount > 0 ? String.format(getResources().getString(R.string.auction_min_hint), String.format(floatFormat, minAuctionAmount)) : "", maxAuctionAmount > 0 ? String.format(getResources().getString(R.string.auction_max_hint), String.format(floatFormat, maxAuctionAmount)) : "").trim();

            if (!hint.isEmpty()) {
                return hint;
            }
        }

        return null;
    }

    public double getMinValue() {
        double minTariffAmount = OrderFacade.getInstance().getMinTariffAmount();
        if (minTariffAmount > 0) {
            return minTariffAmount;
        }

        return 0.0;
    }

    public void clearAmount() {
        // With the watcher off, cachedAmount keeps its old value; afterTextChanged still runs and
        // revalidates the now empty field.
        watcherEnabled = false;
        amountInput.setText(null);
        watcherEnabled = true;
    }

    private void setAmount(double amount) {
        watcherEnabled = false;

        int decimalScale = PaymentManager.getInstance().getDecimalPlaces();

        DecimalFormatter formatter = new DecimalFormatter(decimalFormat, decimalScale);
        formatter.format(String.valueOf(amount), amount);
        amountInput.setText(formatter.format(String.valueOf(amount), amount));
        // Set here because the watcher is off and will not cache the value.
        cachedAmount = amount;

        watcherEnabled = true;
    }

    /**
     * Returns 0 for null, empty or unparseable text and for any result of 0 or less; parse
     * failures are also logged.
     */
    public double getValue() {
        if (amountInput.getText() == null) {
            return 0;
        }

        String text = amountInput.getText().toString();
        if (text.isEmpty()) {
            return 0;
        }

        // Only the first character of each locale separator string is passed to the parser.
        char groupingSeparator = NumberUtils.getGroupingSeparator().charAt(0);
        char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);
        try {
            Number amount = NumberUtils.parseNumber(text, decimalSeparator, groupingSeparator);

            if (amount != null) {
                double value = amount.doubleValue();

                if (value > 0) {
                    return value;
                }
            }
        } catch (ParseException exception) {
            ErrorLogger.getInstance().log(exception);
        }

        return 0;
    }

    private void setErrorState(boolean isError) {
        if (isError) {
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.error_mark_color));
            amountInput.setBackgroundTintList(colorStateList);
            int color = ContextCompat.getColor(getContext(), R.color.error_mark_color);
            amountInput.setTextColor(color);
            errorFree = false;
        } else {
            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent));
            amountInput.setBackgroundTintList(colorStateList);
            int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            amountInput.setTextColor(color);
            errorFree = true;
        }

        // While the view is detached the listener is not told, though the colours and errorFree
        // still change.
        if (listener != null && isAttachedToWindow()) {
            // True only when the entered amount is out of range and not empty
            boolean isInvalid = !isError || isAmountEmpty() ? false : true;
            listener.onValidityChanged(isInvalid);
        }
    }

    private void setInfo(boolean error) {
        if (error) {
            infoView.setText(R.string.auction_cost_error_msg);
            int red = ContextCompat.getColor(getContext(), R.color.error_mark_color);
            infoView.setTextColor(red);
        } else {
            infoView.setText(R.string.auction_view_desc);
            int black = ContextCompat.getColor(getContext(), R.color.auction_cost_error_msg_normal_color);
            infoView.setTextColor(black);
        }

        // Called after either branch, so once any validation has run the info line stays visible.
        infoView.setVisibility(View.VISIBLE);
    }

    // A true flag greys out and disables the view, false restores it
    private void setViewEnabled(View view, boolean isEnabled) {
        if (view == null) {
            return;
        }

        if (isEnabled) {
            view.setAlpha(0.45f);
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
        } else {
            view.setAlpha(1f);
            view.setEnabled(true);
            view.setFocusable(true);
            view.setClickable(true);
        }
    }

    public void clearAmountFocus() {
        // Hides the keyboard before dropping focus; the step buttons call this and then clear
        // focus again.
        hideKeyboard(amountInput);
        amountInput.clearFocus();
    }

    private double getCostStep(CrewType crewType) {
        return crewType.getAuctionCostStep();
    }

    private double getAuctionCost() {
        // In SELECT_CREW the payment options total takes priority when options exist.
        if (displayMode == DisplayMode.SELECT_CREW) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

            if (options != null) {
                return options.getTotalSum();
            }
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    private boolean isSameAmount(double a, double b) {
        // Treats values closer than 1e-9 as equal, so tiny floating-point differences do not
        // rewrite the field.
        return Math.abs(a - b) < 1e-09;
    }

    private boolean isAuctionEnabled() {
        return PaymentManager.getInstance().isAuctionEnabled();
    }

    private boolean isStepAvailable() {
        CrewType crewType = getCurrentCrewType();

        return crewType != null && crewType.getAuctionCostStep() > 0;
    }

    private boolean shouldHideBackToTariff() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // The link shows only on the main screen with no order in progress; a null facade leaves
        // it shown.
        return orderFacade != null && (orderFacade.isOrderInProgress() || displayMode != DisplayMode.MAIN_SCREEN);
    }

    private boolean isAmountEmpty() {
        // Null text does not count as empty, so it gets no forgiveness in isAcceptable or
        // setErrorState.
        return amountInput.getText() != null && amountInput.getText().toString().isEmpty();
    }

    private boolean isViewIncomplete() {
        // Only these five views are checked; refresh and relayoutHints return early if any is
        // missing.
        return amountInput == null || minusView == null || plusView == null || titleView == null || hintView == null;
    }

    private void updateValidationState() {
        // Repeats the watcher's range checks so that refresh updates state even when the text did
        // not change.
        CrewType crewType = getCurrentCrewType();
        if (crewType == null) {
            return;
        }

        double minAmount = getMinAmount(crewType);
        double maxAmount = getMaxAmount(crewType);
        double value = getValue();

        setViewEnabled(minusView, value <= 0);

        boolean isError = (value > maxAmount && maxAmount > 0) || (value < minAmount && minAmount > 0);

        setErrorState(isError);
        setInfo(isError);
    }

    private double getDefaultRequestAmount() {
        // MAIN_SCREEN uses the stored auction cost if positive, otherwise the minimum tariff
        // amount. Other modes use the payment options total, or the stored auction cost when
        // there are no payment options.
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            double auctionAmount = PaymentManager.getInstance().getAuctionCost();

            return auctionAmount > 0 ? auctionAmount : getMinValue();
        }

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        return options != null ? options.getTotalSum() : PaymentManager.getInstance().getAuctionCost();
    }

    private String getFloatFormatOrDefault() {
        PaymentManager manager = PaymentManager.getInstance();

        // Falls back to "%.2f" when there is no payment manager instance.
        return manager != null ? manager.getFloatFormat() : "%.2f";
    }

    private Drawable getAddValue() {
        if (addIcon == null) {
            Context context = getContext();
            addIcon = BitmapUtils.createStateDrawable(context, R.drawable.ic_add_value, R.color.accent, R.color.accent_darken);
        }

        return addIcon;
    }

    private Drawable getSubValue() {
        if (subIcon == null) {
            Context context = getContext();
            subIcon = BitmapUtils.createStateDrawable(context, R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken);
        }

        return subIcon;
    }

    public void setListener(AuctionAmountView.AuctionListener listener) {
        // Replaces any earlier listener; null stops all callbacks and also stops onTextChanged
        // from updating cachedAmount.
        this.listener = listener;
    }

    // The names the bottom panel calls these by.
    public void reset() {
        clearAmount();
    }

    public boolean isAuctionAvailable() {
        return isAcceptable();
    }
}
