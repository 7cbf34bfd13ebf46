/*
 * Shows a map pin made of a point icon and a card that expands to show an address title, a
 * subtitle and a label above them. The point icon can be replaced by a rendered badge with the
 * estimated pickup minutes. refreshFromOrder picks the address for the current pointType. It reads
 * it from OrderFacade's uncreated order in CREATE_ORDER mode, and otherwise from the special order
 * or updated order work copy that the caller sets. pointType and stopIndex decide both the icon
 * and the order slot that is read. minutes and timeShown drive the badge: showTimeProgress swaps
 * the point for a spinner, and refreshPoint clears the spinner and recomputes the estimate. Every
 * public method relies on the child views that init binds in the constructors.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.settings.CrewTypeRepository;
import app.order.OrderFacade;
import settings.AppSettings;
import app.melmeza.JaldaToOrderManager;
import logging.ErrorLogger;
import crews.CrewRepository;
import time.TimeProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PinView extends OverScrollBaseView {

    /**
     * Captured once at construction; 70% of it is the expanded card width used by both the show
     * and hide animations.
     */
    private final int screenWidth;

    // Иконки точек маршрута
    private final Drawable[] pointIcons = new Drawable[7];

    /**
     * CREATE_ORDER reads addresses from OrderFacade's uncreated order; both other values go
     * through selectAddress.
     */
    public enum DisplayType {CREATE_ORDER, UPDATE_ORDER, UPDATE_BUNDLE}

    /**
     * Set true by showPinAnimated and false by hidePinAnimated; isHidden, isPinVisible, isShowing
     * and isDetailsVisible all report it.
     */
    private boolean detailsVisible;
    /**
     * Only consulted through isReady in shouldShowName; while null, saved address names are never
     * shown.
     */
    private PinViewListener listener;
    /**
     * When false, hasDepartureWithCoordinates returns false, so the minute badge is never drawn
     * even though refreshPoint still computes minutes.
     */
    private boolean needToShowTimeInPin = true;
    private ConstraintLayout rootLayout;
    /**
     * Read when the pencil is restored; setShowPencil also zeroes the pencil's alpha.
     */
    private boolean showPencil = true;
    /**
     * Click listeners are attached to this child, not to the pin itself.
     */
    private View clickableArea;

    private TextView addressTitle;
    private TextView addressSubtitle;
    /**
     * Label above the title, set per point type by updateSubtitleLabel.
     */
    private TextView addressSupTitle;

    // Во время геокодирования адрес в пине не обновляется
    private boolean geocodeInProgress;

    // Идёт запрос времени подачи; оценка времени подачи в минутах
    private boolean timeShown;
    /**
     * -1 means there is no estimate; after refreshPoint a shown value lies in 1..15.
     */
    private int minutes = -1;

    // Последний тип точки, отличный от 4
    private int stopIndex = 0;

    // Флаг того, что на пине можно нажимать, если false, то нельзя
    private boolean interactable;
    /** The pin is animating in or lifting (see animateIn, setRaised). */
    private boolean animating;

    // Текущий тип точки: 0 – подача, 1 – назначение, 2 – остановка, 3 – избранное, 4 – запрещённая
    private int pointType = 0;

    /**
     * Defaults to reading from the uncreated order until setDisplayType changes it.
     */
    private DisplayType displayType = DisplayType.CREATE_ORDER;
    /**
     * Source of addresses in the update modes when no special order is set.
     */
    @Nullable
    private UpdatedOrder updatedOrderWorkCopy;
    /**
     * When non-null, getCurrentAddress reads from this order instead of the updated work copy.
     */
    @Nullable
    private JaldaToOrder2 createdSpecialOrder;
    /**
     * Shows either an entry of pointIcons with CENTER scaling or the minute badge with FIT_CENTER
     * scaling; the scale type tells the two states apart.
     */
    private ImageView pinPoint;
    /**
     * Its width is the collapsed pin width, and its GradientDrawable carries the accent stroke.
     */
    private ImageView pinPointRound;
    private View pinBackground;
    /**
     * Shares its slot with editIcon: showing one makes the other invisible.
     */
    private ProgressBar requestProgress;
    /**
     * Shown over the faded point while the pickup time is being requested.
     */
    private ProgressBar crewsRequestProgress;
    private ImageView editIcon;

    /**
     * Code-only construction reads no attributes, so interactable stays false and no touch
     * listener is attached; clicks are ignored until setInteractable(true).
     */
    public PinView(Context context) {
        super(context);
        screenWidth = ScreenUtils.getScreenWidth();
        init();
    }

    /**
     * Attributes are read before init, so interactable (default true) is set before any listener
     * is wired.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = ScreenUtils.getScreenWidth();
        readAttributes(context, attrs);
        init();
    }

    /**
     * Uses the saved name as title and falls back to the plain title when the name is empty; an
     * empty favourite subtitle clears the subtitle.
     */
    private void fillNamedAddressTexts(@NonNull AddressBeforeCreating address) {
        String nameSet = !TextUtils.isEmpty(address.getName()) ? address.getName() : address.getTitle();
        String subtitle = address.getSubtitleForFavorite();
        setTextOrNull(addressTitle, nameSet);
        setTextOrNull(addressSubtitle, subtitle);
    }

    /**
     * Switching back from the time badge (FIT_CENTER) restores CENTER scaling and small padding
     * once; pointType must be 0..6 to index pointIcons.
     */
    private void setPointIcon(int pointType) {
        if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
            setCenterScale();
            setSmallPointPadding();
        }
        pinPoint.setImageDrawable(pointIcons[pointType]);
    }

    /**
     * An empty title leaves the previous title text in place, while the subtitle is always
     * replaced or cleared.
     */
    private void fillAddressTexts(@NonNull AddressBeforeCreating address) {
        if (!TextUtils.isEmpty(address.getTitle())) {
            if (address.isByLocationAddress()) {
                addressTitle.setText(getResources().getString(R.string.address_view_only_coordinates));
            } else {
                addressTitle.setText(address.getTitle());
            }
        }
        setTextOrNull(addressSubtitle, address.getSubtitle());
    }

    /**
     * The label and crewsRequestProgress are not touched here.
     */
    private void hideAddressViews() {
        addressTitle.setVisibility(GONE);
        addressSubtitle.setVisibility(GONE);
        requestProgress.setVisibility(GONE);
        editIcon.setVisibility(GONE);
        pinBackground.setVisibility(GONE);
    }

    /**
     * Inflation must come before findViews, because the lookups search the inflated children.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);
        loadPointIcons();
        findViews();
        setupUpLayer();
    }

    /**
     * Indexes 0..4 match the point types; 5 and 6 are shown only when setPoint is called with
     * those values.
     */
    private void loadPointIcons() {
        pointIcons[0] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_departure_for_pin);
        pointIcons[1] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_arrival_for_pin);
        pointIcons[2] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_stop);
        pointIcons[3] = BitmapUtils.loadDrawable(getContext(), R.drawable.icon_favorites);
        pointIcons[4] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_forbidden);
        pointIcons[5] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_where_am_i);
        pointIcons[6] = BitmapUtils.loadDrawable(getContext(), R.drawable.ic_where_crew);
    }

    private void findViews() {
        pinPointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        rootLayout = findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsRequestProgress = findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = findViewById(R.id.pre_screen_position_pin_background);
    }

    /**
     * The array is recycled right after the single boolean is read; only then is the touch
     * listener attached.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.PinView);
        interactable = typedAttributes.getBoolean(R.styleable.PinView_interactable, true);
        typedAttributes.recycle();
        setupTouchListener();
    }

    private boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Runs 250 ms after scheduleShowPencil; restores the alpha that setShowPencil zeroed, always
     * hides the request spinner, and shows the pencil only if allowed.
     */
    private void showPencilIfNeeded() {
        if (editIcon.getAlpha() != 1.0f && showPencil) {
            editIcon.setAlpha(1.0f);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Returning true while not interactable marks the touch as consumed by this view's listener.
     */
    private boolean onTouch(View view, MotionEvent motionEvent) {
        return !interactable;
    }

    /**
     * Needs the measured line count, so it runs through postAdjustSubtitle; one line gets small
     * text, two lines get micro text, and zero or three or more lines leave sizes unchanged.
     */
    private void adjustSubtitleText() {
        int lines = addressSubtitle.getLineCount();
        int textSizePx;
        int marginBottomPx;

        switch (lines) {
            case 1:
                textSizePx = (int) getResources().getDimension(R.dimen.small_text_size);
                marginBottomPx = (int) getResources().getDimension(R.dimen.smallest_margin);
                break;
            case 2:
                textSizePx = (int) getResources().getDimension(R.dimen.micro_text_size);
                marginBottomPx = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                break;
            default:
                return;
        }

        // The label takes the same size as the subtitle so the two stay matched.
        addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        addressSubtitle.setPadding(0, 0, 0, marginBottomPx);
    }

    /**
     * True only when badges are allowed and the uncreated order's departure has coordinates.
     */
    private boolean hasDepartureWithCoordinates() {
        if (!needToShowTimeInPin) {
            return false;
        }
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return false;
        }
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    private void runFinishCallback(@Nullable AnimationFinishListener finishListener) {
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    /**
     * Collapses the card root to the point's width, using pinWidth's fallback before the point has
     * been measured.
     */
    private void updateRootWidth() {
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.width = pinWidth();
        rootLayout.setLayoutParams(params);
        rootLayout.requestLayout();
    }

    private void setSmallPointPadding() {
        int smallMarginPx = (int) getContext().getResources().getDimension(R.dimen.small_margin);
        pinPoint.setPadding(smallMarginPx, smallMarginPx, smallMarginPx, smallMarginPx);
    }

    private void setupUpLayer() {
        ImageView upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setImageDrawable(BitmapUtils.loadDrawable(getContext(), R.drawable.pre_screen_position_pin_up_layer));
    }

    /**
     * Both null and empty input clear the view rather than leaving stale text.
     */
    private void setTextOrNull(@NonNull TextView textView, @Nullable String string) {
        if (!TextUtils.isEmpty(string)) {
            textView.setText(string);
        } else {
            textView.setText(null);
        }
    }

    private void setupTouchListener() {
        setOnTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
    }

    /**
     * All four conditions must hold; favourites (type 3) always fall through to fillAddressTexts.
     */
    private boolean shouldShowName(@NonNull AddressBeforeCreating address) {
        return AppSettings.getInstance().isAddressNamesEnabled()
                && isListenerReady()
                && !TextUtils.isEmpty(address.getName())
                && pointType != 3;
    }

    /**
     * Only the departure point shows the badge, and only with coordinates and an estimate other
     * than -1.
     */
    private boolean isTimePointNeeded(int pointType) {
        return (pointType == 0 && hasDepartureWithCoordinates() && minutes != -1);
    }

    private void setCenterScale() {
        pinPoint.setScaleType(ImageView.ScaleType.CENTER);
    }

    /**
     * Undoes adjustSubtitleText's bottom padding and puts the label's top margin back.
     */
    private void resetSubtitleLayout() {
        adjustSubtitlePadding();
        resetSupTitleMargin();
    }

    /**
     * A non-forced call keeps the spinner shown by showTimeProgress for the departure point; force
     * or any other type clears it. Each gate below leaves minutes at -1 so setPoint draws the
     * plain icon: no phone, arrival time disabled or the special-order manager active, no order,
     * or a departure without coordinates.
     */
    public void refreshPoint(boolean force) {
        if (timeShown && !force && pointType == 0) {
            return;
        }
        pinPoint.setAlpha(1.0f);
        crewsRequestProgress.setVisibility(GONE);
        timeShown = false;

        if (!AuthManager.getInstance().hasPhone()) {
            minutes = -1;
            setPoint(pointType);
            return;
        }

        if (!OrderFacade.getInstance().isArrivalTimeEnabled() || JaldaToOrderManager.getInstance().isActive()) {
            minutes = -1;
            setPoint(pointType);
            return;
        }

        var order = OrderFacade.getInstance().getUncreatedOrder();

        if (order == null) {
            minutes = -1;
            setPoint(pointType);
            return;
        }

        var department = order.getDepartureAddress();

        boolean canShowTime = (department != null && department.withCoordinates());

        if (canShowTime) {
            // Estimates under 1, including past times, become 1; the 16 returned for an empty time
            // string fails the check below, so no badge is drawn.
            minutes = Math.max(estimateMinutes(), 1);

            if (minutes > 15) {
                minutes = -1;
                setPoint(pointType);
                return;
            }

            setPoint(pointType);
            return;
        }

        minutes = -1;
        setPoint(pointType);
    }

    /**
     * Boxes the int field, so the result is -1 rather than null when there is no estimate.
     */
    @Nullable
    public Integer getMinutesTag() {
        return minutes;
    }

    /**
     * The stroke is applied only if the round point's drawable is a non-null GradientDrawable;
     * stops (type 2) get the thicker width.
     */
    public void setPointStroke(int pointType) {
        // Для остановки рамка точки толще
        int strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (pointType == 2) {
            strokeWidth = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }
        GradientDrawable drawable = (GradientDrawable) pinPointRound.getDrawable();
        if (drawable != null) {
            drawable.setStroke(strokeWidth, ContextCompat.getColor(getContext(), R.color.accent));
        }
    }

    /**
     * Returns 1 when there is no crew type, no preliminary info, or the time fails to parse.
     * Returns 16 when the estimated source time is empty, which refreshPoint treats as too far to
     * show; otherwise it returns the minutes until that time.
     */
    public int estimateMinutes() {
        var currentCrewType = CrewTypeRepository.getInstance().getCurrentCrewType();

        if (currentCrewType == null) {
            return 1;
        }

        var costPrelData = OrderFacade.getInstance().getPreliminaryInfo();

        if (costPrelData == null) {
            return 1;
        }

        var costForCrewType = costPrelData.getCostForCrewGroup(currentCrewType);
        var dateString = costForCrewType.getEstimatedSourceTime();


        if (isEmptyString(dateString)) {
            return 16;
        }

        try {
            return minutesUntil(dateString);
        } catch (ParseException e) {
            ErrorLogger.getInstance().log(e);
        }

        return 1;
    }

    /**
     * A null address returns before anything changes. While geocoding, the texts are kept so the
     * geocoder's result is not overwritten, but the point, pencil and label are still refreshed.
     */
    public void refreshFromOrder() {
        AddressBeforeCreating address = getCurrentAddress();
        if (address == null) {
            return;
        }
        if (!geocodeInProgress) {
            setAddress(address);
        }
        refreshPoint(false);
        scheduleShowPencil();
        updateSubtitleLabel();
    }

    /**
     * Clearing timeShown first lets the non-forced refresh replace a showing spinner.
     */
    public void resetTimeAndRefresh() {
        timeShown = false;
        refreshPoint(false);
    }

    /**
     * Drops the orders, the time badge and the geocoding flag, so the pin shows only what is set
     * after this.
     */
    public void resetState() {
        // Only fields are cleared; texts, icon, visibility, pointType and stopIndex keep their
        // current values.
        createdSpecialOrder = null;
        updatedOrderWorkCopy = null;
        geocodeInProgress = false;
        timeShown = false;
        minutes = -1;
    }

    /**
     * Same effect as resetPin; both delegate to resetState.
     */
    public void reset() {
        resetState();
    }

    public void resetPin() {
        resetState();
    }

    public void hidePin(boolean animated) {
        hidePinAnimated(animated, null);
    }

    /**
     * Texts are cleared before collapsing so the card shrinks empty. The non-animated path hides
     * the views, resizes them and runs the callback synchronously.
     */
    public void hidePinAnimated(boolean animated, @Nullable AnimationFinishListener finishListener) {
        detailsVisible = false;
        clearAllTexts();
        if (animated) {
            animateHidePin(finishListener);
        } else {
            hideAndResetPin();
            runFinishCallback(finishListener);
        }
    }

    public void setCreatedSpecialOrder(@Nullable JaldaToOrder2 createdSpecialOrder) {
        this.createdSpecialOrder = createdSpecialOrder;
    }

    public void setDisplayType(DisplayType createOrder) {
        displayType = createOrder;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setListener(PinViewListener listener) {
        this.listener = listener;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    /**
     * The wrapper is attached only if the pin is interactable at call time; otherwise the call is
     * ignored and any earlier listener stays. The wrapper checks the flag again on each click, and
     * null removes the listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (interactable) {
            clickableArea.setOnClickListener(listener == null ? null : v -> {
                if (interactable) {
                    listener.onClick(v);
                }
            });
        }
    }

    /**
     * stopIndex is stored before pointType changes, so a switch to 4 remembers the previous real
     * slot.
     */
    public void setPoint(int pointType) {
        storeStopIndex(pointType);
        this.pointType = pointType;
        if (isTimePointNeeded(pointType)) {
            setPointRouteIcon();
        } else {
            setPointIcon(pointType);
        }
    }

    /**
     * The zero alpha hides the pencil until showPencilIfNeeded restores it; visibility is left
     * unchanged.
     */
    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        editIcon.setAlpha(0.0f);
    }

    public void setUpdatedOrderWorkCopy(@Nullable UpdatedOrder updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * The card views are made visible first, then they grow from the round point's width to 70% of
     * the screen, e.g. 756 px on a 1080 px screen.
     */
    public void showPinAnimated(@Nullable AnimationFinishListener finishListener) {

        detailsVisible = true;
        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        pinBackground.setVisibility(VISIBLE);

        ViewLayoutUtils.animatePinAlt(
                pinBackground,
                addressTitle,
                addressSubtitle,
                rootLayout,
                pinPointRound.getWidth(),
                (int) (this.screenWidth * 0.7f),
                finishListener
        );
    }

    /**
     * Forbidden (4) reads the slot of the last non-forbidden type: setPoint(1) then setPoint(4)
     * reads the destination. Types 3, 5 and 6 read nothing and give null.
     */
    @Nullable
    public AddressBeforeCreating selectAddress(boolean hasSpecialOrder) {

        int positionInOrder = pointType;

        if (pointType == 4) {
            positionInOrder = stopIndex;
        }

        if (hasSpecialOrder) {
            return addressFromSpecialOrder(createdSpecialOrder, positionInOrder);
        } else {
            return addressFromUpdatedOrder(updatedOrderWorkCopy, positionInOrder);
        }
    }

    //region Вспомогательные методы, возвращающие адрес

    @Nullable
    private AddressBeforeCreating addressFromSpecialOrder(@Nullable JaldaToOrder2 order, int positionInOrder) {
        // Departure and destination are wrapped in new AddressBeforeCreating objects; a stop uses
        // the order's selected arrival index, where -1 means none and gives null.
        if (order == null) {
            return null;
        }

        switch (positionInOrder) {
            case 0:
                return new AddressBeforeCreating(order.getDeparture());

            case 1:
                return new AddressBeforeCreating(order.getDestination());
            case 2:

                int selectedStopIndex = order.getSelectedArrivalIndex();

                if (selectedStopIndex != -1) {
                    return order.getDestinationAddressAtIndex(selectedStopIndex);
                }

                return null;
            default:
                return null;
        }
    }

    @Nullable
    private AddressBeforeCreating addressFromUpdatedOrder(@Nullable UpdatedOrder updatedOrder, int positionInOrder) {

        // Unlike the special-order path, the updated order's own address objects are returned
        // directly.
        if (updatedOrder == null) {
            return null;
        }

        switch (positionInOrder) {
            case 0:
                return updatedOrder.getDepartureAddress();
            case 1: {
                return updatedOrder.getDestinationAddress();
            }
            case 2: {
                int selectedIndex = updatedOrder.getSelectedArrivalIndex();
                if (selectedIndex != -1) {
                    return updatedOrder.getDestinationAddressAtIndex(selectedIndex);
                }
                return null;
            }
            default:
                return null;
        }
    }

    //endregion Вспомогательные методы, возвращающие адрес

    private View createTimeView(int minutes) {
        // Inflated without a parent and then rendered to a bitmap by createTimeDrawable, showing
        // the number followed by the minutes abbreviation.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView timeValue = view.findViewById(R.id.time_value);
        timeValue.setText(String.valueOf(minutes));
        TextView timeUnit = view.findViewById(R.id.time_unit);
        timeUnit.setText(R.string.pin_view_minutes_abbr);
        return view;
    }

    public void hideLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(GONE);
    }

    public void scheduleShowPencil() {
        // The Handler binds to the calling thread's looper; repeated calls queue repeated runs,
        // which is harmless because showPencilIfNeeded gives the same result each time.
        new Handler().postDelayed(this::showPencilIfNeeded, 250);
    }

    /**
     * isPinVisible and isShowing are plain negations of this.
     */
    public boolean isHidden() {
        return !detailsVisible;
    }

    public boolean isPinVisible() {
        return !isHidden();
    }

    public boolean isShowing() {
        return !isHidden();
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    /**
     * Applies only to departure, destination and stop points, with arrival time enabled, crews
     * available and the preliminary cost not yet ready; in special-order mode it also needs a
     * created special order. Setting timeShown makes later non-forced refreshPoint calls for the
     * departure keep the spinner.
     */
    public void showTimeProgress() {

        int pinType = pointType;

        if (pinType != 0 && pinType != 1 && pinType != 2) {
            return;
        }

        if (!OrderFacade.getInstance().isArrivalTimeEnabled()) {
            return;
        }

        if (!CrewRepository.getInstance().isAvailable()) {
            return;
        }

        if (OrderFacade.getInstance().isPreCostReadyFlag()) {
            return;
        }

        if (JaldaToOrderManager.getInstance().isActive() && createdSpecialOrder == null) {
            return;
        }

        pinPoint.setAlpha(0);
        crewsRequestProgress.setVisibility(VISIBLE);
        minutes = -1;
        timeShown = true;
    }

    /**
     * Forbidden (4) takes the label of the remembered slot; types 5 and 6 hit the default, which
     * restores the subtitle spacing and hides the label.
     */
    public void updateSubtitleLabel() {
        int type = pointType;
        if (type == 4) {
            type = stopIndex;
        }
        switch (type) {
            case 0:
                if (CrewTypeRepository.getInstance().isDeliveryType()) {
                    addressSupTitle.setText(R.string.delivery_addr_label);
                } else {
                    addressSupTitle.setText(R.string.departure_address_label);
                }
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 1:
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 2:
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case 3:
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            default:
                resetSubtitleLayout();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(GONE);
        }
    }

    /** The pin's point and labels shown again for the order as it is. */
    public void refreshState() {
        // force is true so a waiting spinner is replaced too.
        refreshPoint(true);
        updateSubtitleLabel();
    }

    /** A pin the client cannot use (not signed in) is dimmed and takes no taps. */
    public void setInactive(boolean inactive) {
        setInteractable(!inactive);
        setAlpha(inactive ? 0.5f : 1.0f);
    }

    /** The label under the address tells what the pin chooses now. */
    public void showHint() {
        updateSubtitleLabel();
        addressSubtitle.setVisibility(VISIBLE);
    }

    /** Shows the pin animated and runs the action once it is in. */
    public void animateIn(Runnable endAction) {
        // The flag is cleared only when showPinAnimated's finish listener is called; endAction may
        // be null.
        animating = true;
        showPinAnimated(() -> {
            animating = false;
            if (endAction != null) {
                endAction.run();
            }
        });
    }

    /** The pin is moving in or lifting. */
    public boolean isAnimating() {
        return animating;
    }

    /** The pin lifts above the map while the map is dragged, and settles back. */
    public void setRaised(boolean raised) {
        // Lifts the point by a quarter of its height, e.g. -20 px for an 80 px point, over 150 ms;
        // the end action clears animating.
        animating = true;
        pinPoint.animate()
                .translationY(raised ? -pinPoint.getHeight() / 4f : 0f)
                .setDuration(150L)
                .withEndAction(() -> animating = false)
                .start();
    }

    /** The request spinner goes and the pencil comes back. */
    public void hideProgress() {
        // Unlike showPencilIfNeeded, the pencil is shown regardless of showPencil and its alpha.
        requestProgress.setVisibility(INVISIBLE);
        editIcon.setVisibility(VISIBLE);
    }

    public void showRequestProgress() {
        // Restores full alpha before showing, in case the spinner was faded earlier.
        if (requestProgress.getAlpha() != 1.0f) {
            requestProgress.setAlpha(1.0f);
        }
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    @Nullable
    private AddressBeforeCreating getAddressForCreatingOrder() {
        // Forbidden (4) reads the remembered slot. A stop is looked up at OrderFacade's selected
        // crew group index, and a favourite comes from SavedAddressesProvider's current selection.
        var uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        int selectedIndex = pointType;

        if (selectedIndex == 4) {
            selectedIndex = stopIndex;
        }

        if (uncreatedOrder == null) {
            return null;
        }

        switch (selectedIndex) {
            case 0:
                return uncreatedOrder.getDepartureAddress();

            case 1:
                return uncreatedOrder.getDestinationAddress();

            case 2:
                int crewGroupIndex = OrderFacade.getInstance().getSelectedCrewGroup();
                return uncreatedOrder.getDestinationAddressAtIndex(crewGroupIndex);

            case 3:
                var savedAddresses = SavedAddressesProvider.getInstance();
                return savedAddresses.getSelectedAddress();
            default:
                return null;
        }
    }

    @Nullable
    private AddressBeforeCreating getCurrentAddress() {
        // The update modes prefer the special order whenever one is set.
        if (displayType == DisplayType.CREATE_ORDER) {
            return getAddressForCreatingOrder();
        } else {
            return selectAddress(createdSpecialOrder != null);
        }
    }

    @NonNull
    private String getStopAddressLabel() {
        // Formats a 1-based stop number, e.g. selected crew group 0 gives 1; with no order or no
        // stops it uses 1.
        String format = getContext().getString(R.string.stop_address_label);
        var uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder == null) {
            return String.format(format, 1);
        }

        var stops = uncreatedOrder.getStopsAddress();

        if (stops.isEmpty()) {
            return String.format(format, 1);
        }

        var selectedCrewGroup = OrderFacade.getInstance().getSelectedCrewGroup();

        return String.format(format, selectedCrewGroup + 1);
    }

    private void updateBackgroundWidth() {
        ViewGroup.LayoutParams params = pinBackground.getLayoutParams();
        // Writes the collapsed width into the background's current layout params object.
        params.width = pinPointRound.getWidth();
    }

    private void adjustSubtitlePadding() {
        // Keeps start, top and end padding and resets only the bottom to the default.
        int defaultPaddingPx = (int) getResources().getDimension(R.dimen.small_margin);
        int left = addressSubtitle.getPaddingStart();
        int top = addressSubtitle.getPaddingTop();
        int right = addressSubtitle.getPaddingEnd();
        addressSubtitle.setPadding(left, top, right, defaultPaddingPx);
    }

    private void animateHidePin(@Nullable AnimationFinishListener finishListener) {

        // Mirror of showPinAnimated: it collapses from 70% of the screen width to the round
        // point's width and also passes the spinner and pencil to the animation.
        ViewLayoutUtils.animatePin(
                pinBackground,
                addressTitle,
                addressSubtitle,
                requestProgress,
                editIcon,
                rootLayout,
                (int) (this.screenWidth * 0.7f),
                pinPointRound.getWidth(),
                finishListener
        );
    }

    private void postAdjustSubtitle() {
        // Posted so the line count is read after the new text has been laid out.
        addressSubtitle.post(this::adjustSubtitleText);
    }

    private void resetSupTitleMargin() {
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();

        // Skipped when the label has no layout params yet.
        if (margins == null) {
            return;
        }

        int marginTopPx = (int) getResources().getDimension(R.dimen.smallest_margin);
        margins.topMargin = marginTopPx;
        addressSupTitle.setLayoutParams(margins);
        addressSupTitle.requestLayout();
    }

    private int minutesUntil(@NonNull String dateString) throws ParseException {
        // Parses a yyyyMMddHHmmss server time with the US locale, shifts it to client time via
        // TimeProvider, then converts milliseconds to minutes, e.g. 600000 ms ahead gives 10.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date serverDate = format.parse(dateString);
        Date clientDate = TimeProvider.getInstance().toClientDate(serverDate);
        Date currentDate = new java.util.Date();
        long difference = clientDate.getTime() - currentDate.getTime();
        return (int) difference / 1000 / 60;
    }

    private int pinWidth() {
        // Before the first layout the round point's width is 0, so the pin_min_size dimension is
        // used instead.
        return pinPointRound.getWidth() == 0 ? (int) getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
    }

    private boolean isListenerReady() {
        return listener != null && listener.isReady();
    }

    /**
     * Unlike clearAllTexts, this keeps the label above the address.
     */
    private void clearAddressTexts() {
        addressTitle.setText(null);
        addressSubtitle.setText(null);
    }

    private void clearAllTexts() {
        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);
    }

    /**
     * A null address clears only the title and subtitle; otherwise the subtitle size is adjusted
     * after layout.
     */
    private void setAddress(@Nullable AddressBeforeCreating address) {
        if (address == null) {
            clearAddressTexts();
            return;
        }

        if (shouldShowName(address)) {
            fillNamedAddressTexts(address);
        } else {
            fillAddressTexts(address);
        }

        postAdjustSubtitle();
    }

    /**
     * Used by the non-animated hide to jump straight to the collapsed state.
     */
    private void hideAndResetPin() {
        hideAddressViews();
        updateBackgroundWidth();
        updateRootWidth();
    }

    private Drawable createTimeDrawable() {
        View view = createTimeView(minutes);
        Bitmap bitmap = BitmapUtils.fromView(view);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    /**
     * Only the departure gets a badge; padding and FIT_CENTER are set once per switch, but the
     * badge bitmap is rebuilt on every call from the current minutes.
     */
    private void setPointRouteIcon() {
        if (pointType == 0) {
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int paddingPx =
                        (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    /**
     * 4 is never stored, so stopIndex always names a real slot for selectAddress and
     * updateSubtitleLabel.
     */
    private void storeStopIndex(int pinType) {
        if (pinType != 4) {
            stopIndex = pinType;
        }
    }

    /**
     * Gates name display: while isReady is false, saved names are not shown.
     */
    public interface PinViewListener {
        boolean isReady();
    }

    public interface AnimationFinishListener {
        void onFinished();
    }
}
