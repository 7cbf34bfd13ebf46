/*
 * Renders one order's route card: a date, ID and consumer header, the driver's departure time, the
 * pickup address, intermediate stops, the arrival address, route icons and the total amount. The
 * data comes from either an OrdersHistoryItem or an UpdatedOrder, and the history item wins
 * wherever both are set. Callers assign the display type and the data through the setters and then
 * call updateView. updateView returns early until the base view reports ready and at least one
 * data source is present; after that it runs its update steps in a fixed order. DisplayType
 * decides which parts appear: the header, the combined-order badge and the price only in LIST, and
 * the driver move only in LIST and DETAIL. Icon drawables are cached in static fields shared by
 * every instance until resetDrawables clears them.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import locale.LocaleProvider;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import analytics.AnalyticsProvider;

import time.TimeProvider;

/**
 * updateView overrides the base class entry point and relies on its isViewReady gate; every other
 * member is a private helper that updateView runs or a setter that feeds it.
 */
public class OrdersHistoryAddressView extends OverScrollBaseView {

    /**
     * Filled lazily by getArrivalDrawable, getDepartureDrawable and getCombinedDrawable, and
     * shared by every instance of the view; resetDrawables sets all three back to null so the next
     * getter call loads them again with the calling view's context.
     */
    private static Drawable arrivalDrawable;
    private static Drawable departureDrawable;
    private static Drawable combinedDrawable;

    private TextView orderItemHeader; //дата
    private TextView orderItemId; //id заказа
    /**
     * Each address end uses either a title plus subtitle pair, when a subtitle exists, or the
     * single placeholder line carrying the whole address text; the show methods always clear the
     * pair they are not using.
     */
    private TextView departureSubtitle;
    private TextView arrivalSubtitle;
    private TextView departureTitle;
    private TextView arrivalTitle;
    private TextView totalAmount; //сумма заказа
    private TextView departureTime;
    private TextView arrivalTime;
    private TextView driverMoveTime;
    private TextView driverMoveTitle;
    private TextView departurePlaceholder; //заглушка из строки адреса отправления
    private TextView arrivalPlaceholder; //заглушка из строки адреса, когда в прибытии помещается только одна строка
    private TextView consumerView; //заказчик

    /**
     * Set and shown only by updateTimes, and only for aborted history orders; every other state
     * clears and hides it.
     */
    private TextView cancelLabel;

    private ImageView departureIcon; //иконка старта
    private ImageView destinationIcon; //иконка финиша
    private ImageView driverMoveIcon; //иконка начала "водитель выехал"

    /**
     * The background, icon and message are always shown or hidden together, by showCombinedOrder
     * or hideCombinedOrder.
     */
    private View combinedBackground;
    private ImageView combinedIcon;
    private TextView combinedMsg;


    private ConstraintLayout rootLayout;
    /**
     * Holds one inflated row per stop; updateStops removes the old rows before adding new ones, so
     * repeated updates do not duplicate them.
     */
    private LinearLayout stopsBlock;

    /**
     * When both sources are set, the address, stop and arrival-presence lookups read
     * ordersHistoryItem first and fall back to updatedOrder only when the item is null.
     */
    private OrdersHistoryItem ordersHistoryItem;
    private UpdatedOrder updatedOrder;
    /**
     * Stays null until setDisplayType is called; with null, the header is cleared, the driver move
     * is hidden, the background is left as it is, both icons get their drawables through the
     * fallback path, and the total amount is hidden with the bottom block margin applied.
     */
    private DisplayType displayType;

    public enum DisplayType {
        LIST, DETAIL, STATUS
    }

    /**
     * Both constructors inflate and bind the children at once, so rootLayout and the other fields
     * exist before any setter, such as setUpdatedOrder, touches them.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        init();
    }

    public OrdersHistoryAddressView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /* *********************************** Initialization *********************************** */

    private void init() {
        // Inflate xml
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, true);

        // The layout is inflated with attachToRoot true, so its children are already inside this
        // view and findViewById can resolve them here.
        bindViews();
    }

    private void bindViews() {
        // Several helpers null-check these fields, but updateArrivalBlock, the combined-block
        // methods, updateBackground and updateTotalAmount use them directly, so the inflated
        // layout must contain those ids.
        rootLayout = findViewById(R.id.root);

        consumerView = findViewById(R.id.order_consumer);
        driverMoveTitle = findViewById(R.id.driver_move_title);
        orderItemId = findViewById(R.id.order_item_id);
        orderItemHeader = findViewById(R.id.order_item_header);
        departureTitle = findViewById(R.id.departure_title);
        departureSubtitle = findViewById(R.id.departure_subtitle);
        departurePlaceholder = findViewById(R.id.departure_placeholder);
        arrivalTitle = findViewById(R.id.arrival_title);
        arrivalSubtitle = findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        totalAmount = findViewById(R.id.total_amount);
        stopsBlock = findViewById(R.id.stops_block);
        driverMoveTime = findViewById(R.id.driver_move_time);
        departureTime = findViewById(R.id.departure_time);
        arrivalTime = findViewById(R.id.arrival_time);
        departureIcon = findViewById(R.id.departure_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        driverMoveIcon = findViewById(R.id.driver_move_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        cancelLabel = findViewById(R.id.cancel_label);

        combinedBackground = findViewById(R.id.combined_order_background);
        combinedIcon = findViewById(R.id.combined_order_icon);
        combinedMsg = findViewById(R.id.combined_order_msg);
    }

    @Override
    public void updateView() {
        if (!isViewReady()) {
            return;
        }

        // With neither source set, nothing is touched and the child views keep whatever an earlier
        // update put in them.
        if (ordersHistoryItem == null && updatedOrder == null) {
            return;
        }

        updateCombinedBlock();

        updateBackground();

        updateOrderHeader();

        updateDriverMoveTime();

        updateTimes();

        updateDepartureAddress();

        updateStops();

        // updateArrivalBlock forces the arrival views visible first, and updateIcons runs
        // afterwards; in STATUS it posts a visibility change for the destination icon that takes
        // effect after this pass.
        updateArrivalBlock();

        updateIcons();

        // Runs last because in non-LIST modes it also changes the departure title's end margin and
        // the root's bottom margin.
        updateTotalAmount();
    }

    /* *********************************** Show ORDER *********************************** */

    private void updateOrderHeader() {
        // The header row appears only in LIST mode for a history item; every other case blanks and
        // hides the date, ID and consumer views.
        if (ordersHistoryItem == null || displayType != DisplayType.LIST) {
            clearOrderFields();
            return;
        }

        // The singletons are fetched once here and passed down, so the date and ID helpers share
        // the same instances within one update.
        AnalyticsProvider analytics = AnalyticsProvider.getInstance();
        TimeProvider time = TimeProvider.getInstance();

        updateOrderHeaderDate(analytics, time); //дата
        updateOrderItemId(analytics); //ID заказа
        updateConsumer(); //заказчик
    }

    private void clearOrderFields() {
        if (consumerView != null) {
            consumerView.setText(null);
            consumerView.setVisibility(View.GONE);
        }
        if (orderItemHeader != null) {
            orderItemHeader.setText(null);
            orderItemHeader.setVisibility(View.GONE);
        }
        if (orderItemId != null) {
            orderItemId.setText(null);
            orderItemId.setVisibility(View.GONE);
        }
    }

    /**
     * Date header display.
     */
    private void updateOrderHeaderDate(AnalyticsProvider analytics, TimeProvider time) {
        if (ordersHistoryItem == null) {
            clearOrderHeader();
            return;
        }

        String createTime = ordersHistoryItem.getCreateTime();
        if (createTime == null) {
            clearOrderHeader();
            return;
        }

        // createTime goes through a chain: the analytics provider parses it, TimeProvider shifts
        // it to local time, and the analytics provider formats it again. A null at any step hides
        // the header, so text from an earlier update never stays on screen.
        Date parsedDate = analytics.parseDate(createTime);
        if (parsedDate == null) {
            clearOrderHeader();
            return;
        }

        Date localDate = time.toLocal(parsedDate);
        if (localDate == null) {
            clearOrderHeader();
            return;
        }

        String date = analytics.formatDate(localDate);

        if (date == null || orderItemHeader == null) {
            clearOrderHeader();
            return;
        }

        orderItemHeader.setText(date);
        orderItemHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the order ID in the header.
     * When analytics is enabled and a valid ID is present, the ID is shown in the header.
     */
    private void updateOrderItemId(AnalyticsProvider analytics) {
        if (ordersHistoryItem == null || orderItemId == null) {
            clearOrderItemId();
            return;
        }

        // The order ID appears only while analytics reports itself enabled and returns a non-null
        // ID for this item.
        if (!analytics.isEnabled()) {
            clearOrderItemId();
            return;
        }

        String orderId = analytics.getOrderItemId(ordersHistoryItem);
        if (orderId != null) {
            orderItemId.setText(orderId);
            orderItemId.setVisibility(View.VISIBLE);
        } else {
            clearOrderItemId();
        }
    }

    private void clearOrderHeader() {
        if (orderItemHeader != null) {
            orderItemHeader.setText(null);
            orderItemHeader.setVisibility(View.GONE);
        }
    }

    private void clearOrderItemId() {
        if (orderItemId != null) {
            orderItemId.setText(null);
            orderItemId.setVisibility(View.GONE);
        }
    }

    /* *********************************** Show Driver Move *********************************** */

    //время выезда водителя на адрес старта
    private void updateDriverMoveTime() {
        // The driver move row is limited to LIST and DETAIL; STATUS, a null type or a missing
        // history item all hide it.
        if (ordersHistoryItem == null || (displayType != DisplayType.LIST && displayType != DisplayType.DETAIL)) {
            hideDriverMove();
            return;
        }

        String movingTime = ordersHistoryItem.getMovingSourceAddressTime();
        if (TextUtils.isEmpty(movingTime)) {
            hideDriverMove();
            return;
        }

        TimeProvider time = TimeProvider.getInstance();

        // The timestamp is parsed into a Calendar and converted with toLocal; the converted Date
        // is then written back into the same Calendar, so formatTime formats the local instant.
        Calendar calendar = DateUtils.parseCalendar(movingTime);
        if (calendar == null) {
            hideDriverMove();
            return;
        }

        Date driverMoveDate = time.toLocal(calendar.getTime());
        if (driverMoveDate == null) {
            hideDriverMove();
            return;
        }

        calendar.setTime(driverMoveDate);

        String resultDate = DateUtils.formatTime(calendar);

        // An empty formatted time hides the row the same way a parse failure does.
        if (resultDate == null || resultDate.isEmpty()) {
            hideDriverMove();
            return;
        }
        showDriverMove(resultDate);
    }

    private void showDriverMove(String timeToShow) {
        if (driverMoveTime != null) {
            driverMoveTime.setText(timeToShow);
            driverMoveTime.setVisibility(View.VISIBLE);
        }
        if (driverMoveTitle != null) {
            // The title is set from the resource on every show because hideDriverMove clears its
            // text.
            driverMoveTitle.setText(R.string.driver_move_title);
            driverMoveTitle.setVisibility(View.VISIBLE);
        }
        if (driverMoveIcon != null) {
            driverMoveIcon.setVisibility(View.VISIBLE);
        }
    }

    private void hideDriverMove() {
        if (driverMoveTime != null) {
            driverMoveTime.setText(null);
            driverMoveTime.setVisibility(View.GONE);
        }
        if (driverMoveTitle != null) {
            driverMoveTitle.setText(null);
            driverMoveTitle.setVisibility(View.GONE);
        }
        if (driverMoveIcon != null) {
            driverMoveIcon.setVisibility(View.GONE);
        }
    }

    /* *********************************** Show Addresses *********************************** */

    private AddressAfterCreating buildDepartureAddress() {
        // The history item's departure is wrapped first in AddressBeforeCreating and then in
        // AddressAfterCreating, while the updatedOrder's departure goes straight into
        // AddressAfterCreating; both use the same boolean flag.
        AddressAfterCreating departureAddress = null;
        if (ordersHistoryItem != null && ordersHistoryItem.getDepartureAddress() != null) {
            departureAddress = new AddressAfterCreating(
                    new AddressBeforeCreating(ordersHistoryItem.getDepartureAddress()),
                    true);
        } else if (updatedOrder != null && updatedOrder.getDepartureAddress() != null) {
            departureAddress = new AddressAfterCreating(updatedOrder.getDepartureAddress(), true);
        }
        return departureAddress;
    }

    //показать адрес подачи
    private void updateDepartureAddress() {
        AddressAfterCreating departureAddress = buildDepartureAddress();
        // With no departure address from either source, the departure views keep their previous
        // text.
        if (departureAddress == null) {
            return;
        }

        showDepartureAddress(departureAddress);
    }

    private void showDepartureAddress(AddressAfterCreating addressAfterCreating) {
        String departureSub = addressAfterCreating.getAddressSubtitle();
        AddressAfterCreating.AddressPart primary = AddressAfterCreating.AddressPart.DEPARTURE;
        // Address parts are joined with ", "; when that yields an empty title, getStrangeAddress
        // builds the text instead.
        String departureTitle = addressAfterCreating.getAddressTitle(primary, ", ");
        if (TextUtils.isEmpty(departureTitle)) {
            departureTitle = AddressAfterCreating.getStrangeAddress(addressAfterCreating, primary, ", ");
        }

        // With a subtitle, the title and subtitle lines are filled and the placeholder is cleared;
        // without one, the title text moves to the placeholder and the pair is cleared. For
        // example, an empty subtitle puts the whole title into the placeholder line.
        if (!TextUtils.isEmpty(departureSub)) {
            setTextOrHide(departurePlaceholder, null);

            setTextOrHide(this.departureTitle, departureTitle);
            setTextOrHide(this.departureSubtitle, departureSub);
        } else {
            setTextOrHide(this.departureTitle, null);
            setTextOrHide(this.departureSubtitle, null);

            setTextOrHide(departurePlaceholder, departureTitle);
        }
    }

    /**
     * Shows or hides the arrival block.
     */
    private void updateArrivalBlock() {
        // isDetail is true only for a history item in LIST or DETAIL; only then does an empty
        // arrival hide the whole arrival block. In STATUS, or with only an updatedOrder, the views
        // are forced visible and the fill methods decide their content.
        boolean isDetail = ordersHistoryItem != null
                && (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL);
        if (isDetail) {
            AddressAfterCreating address = ordersHistoryItem.getArrivalAddress();
            if (address == null || address.isEmptyAddress()) {
                destinationIcon.setVisibility(View.GONE);
                arrivalTime.setVisibility(View.GONE);
                arrivalTitle.setVisibility(View.GONE);
                arrivalSubtitle.setVisibility(View.GONE);
                arrivalPlaceholder.setVisibility(View.GONE);
                return;
            }
        }

        // This unconditional show runs before the fill step; hideArrivalViews or
        // fillArrivalFromUpdatedOrder can still hide or blank individual views afterwards.
        destinationIcon.setVisibility(View.VISIBLE);
        arrivalTime.setVisibility(View.VISIBLE);
        arrivalTitle.setVisibility(View.VISIBLE);
        arrivalSubtitle.setVisibility(View.VISIBLE);
        arrivalPlaceholder.setVisibility(View.VISIBLE);

        updateArrivalTime();
        updateArrivalAddress();
    }

    private AddressAfterCreating buildArrivalAddress() {
        AddressAfterCreating arrivalAddress = null;

        if (ordersHistoryItem != null && ordersHistoryItem.getArrivalAddress() != null) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(ordersHistoryItem.getArrivalAddress());
            arrivalAddress = new AddressAfterCreating(
                    addressBeforeCreating,
                    true);
        } else if (updatedOrder != null && updatedOrder.getDestinationAddress() != null) {
            arrivalAddress = new AddressAfterCreating(updatedOrder.getDestinationAddress(), true);
        }
        return arrivalAddress;
    }

    /**
     * The caller's separator applies only to the title; the getStrangeAddress fallback always uses
     * ", ", and a null result becomes an empty string so setText never receives null from here.
     */
    private String getArrivalAddressText(AddressAfterCreating address, String separator) {
        String out = address.getAddressTitle(AddressAfterCreating.AddressPart.ARRIVAL, separator);
        if (TextUtils.isEmpty(out)) {
            out = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.AddressPart.ARRIVAL, ", ");
        }
        if (out == null) {
            out = "";
        }
        return out;
    }

    private void updateArrivalAddress() {
        // Arrival address
        AddressAfterCreating arrivalAddress = buildArrivalAddress();
        if (arrivalAddress == null) {
            hideArrivalViews();
            return;
        }

        // The history item takes priority here, matching buildArrivalAddress, so the fill method
        // matches the source of the address.
        if (ordersHistoryItem != null) {
            fillArrivalFromOrder(arrivalAddress);
        } else if (updatedOrder != null) {
            fillArrivalFromUpdatedOrder(arrivalAddress);
        }
    }

    private void fillArrivalFromOrder(AddressAfterCreating arrival) {
        String sub = arrival.getAddressSubtitle();
        // Arrival parts are joined with a single space, unlike the ", " used for the departure
        // title.
        String trimAddressTemplate = " ";
        String address = getArrivalAddressText(arrival, trimAddressTemplate);

        if (!TextUtils.isEmpty(sub)) {
            setTextOrHide(arrivalPlaceholder, null);
            //Показываем адрес с под-адресом
            setTextOrHide(arrivalTitle, address);
            setTextOrHide(arrivalSubtitle, sub);
        } else {
            setTextOrHide(arrivalTitle, null);
            setTextOrHide(arrivalSubtitle, null);
            // Показываем просто адрес назначения
            setTextOrHide(arrivalPlaceholder, address);
        }
    }

    private void fillArrivalFromUpdatedOrder(AddressAfterCreating arrival) {
        // An updatedOrder destination whose getTitle is empty hides all three arrival text views,
        // even though updateArrivalBlock has just made them visible.
        if (TextUtils.isEmpty(arrival.getTitle())) {
            hideArrivalViews();
            return;
        }

        String sub = arrival.getAddressSubtitle();
        String trimAddressTemplate = " ";
        String address = getArrivalAddressText(arrival, trimAddressTemplate);

        if (!TextUtils.isEmpty(sub)) {
            setTextOrHide(arrivalPlaceholder, null);
            // This path sets visibility explicitly, unlike fillArrivalFromOrder, which leaves the
            // views as updateArrivalBlock set them.
            arrivalPlaceholder.setVisibility(View.GONE);
            setTextOrHide(arrivalTitle, address);
            setTextOrHide(arrivalSubtitle, sub);
            arrivalTitle.setVisibility(View.VISIBLE);
            arrivalSubtitle.setVisibility(View.VISIBLE);
        } else {
            setTextOrHide(arrivalTitle, null);
            setTextOrHide(arrivalSubtitle, null);
            setTextOrHide(arrivalPlaceholder, address);
            arrivalPlaceholder.setVisibility(View.VISIBLE);
            // Without a subtitle, the title and subtitle become INVISIBLE rather than GONE, so
            // they still take up space in the layout while the placeholder shows the address.
            arrivalTitle.setVisibility(View.INVISIBLE);
            arrivalSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * setTextOrHide only changes text, so visibility is set separately here, each with its own
     * null guard.
     */
    private void hideArrivalViews() {
        setTextOrHide(arrivalPlaceholder, null);
        setTextOrHide(arrivalTitle, null);
        setTextOrHide(arrivalSubtitle, null);
        if (arrivalPlaceholder != null) arrivalPlaceholder.setVisibility(View.GONE);
        if (arrivalTitle != null) arrivalTitle.setVisibility(View.GONE);
        if (arrivalSubtitle != null) arrivalSubtitle.setVisibility(View.GONE);
    }

    private void updateArrivalTime() {
        // An arrival time appears only for finished history orders; unfinished ones and
        // updatedOrder-only views get blank text.
        if (ordersHistoryItem == null || !ordersHistoryItem.isFinished()) {
            setTextOrHide(arrivalTime, null);
            return;
        }

        String finishTimeIso = ordersHistoryItem.getFinishTimeIso();
        if (TextUtils.isEmpty(finishTimeIso) || arrivalTime == null) {
            // no finish time or no view - clear display
            setTextOrHide(arrivalTime, null);
            return;
        }

        TimeProvider time = TimeProvider.getInstance();
        String resultDate;

        Calendar calendar = DateUtils.parseCalendar(finishTimeIso);
        if (calendar == null) {
            setTextOrHide(arrivalTime, null);
            return;
        }

        // This uses the same parse, toLocal and write-back chain as the driver move time; any
        // failed step blanks the field.
        Date finishDate = time.toLocal(calendar.getTime());
        if (finishDate == null) {
            setTextOrHide(arrivalTime, null);
            return;
        }
        calendar.setTime(finishDate);

        resultDate = DateUtils.formatTime(calendar);

        setTextOrHide(arrivalTime, resultDate);
    }

    /**
     * Only sets text and never changes visibility, and a null view is ignored; callers that need a
     * view hidden set GONE themselves.
     */
    private void setTextOrHide(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private void updateBlockMargin() {
        // Sets the root's bottom margin to order_history_blocks_margin and zeroes the other sides.
        // It is called only from the non-LIST branch of updateTotalAmount, and the cast expects
        // the parent to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
        if (params == null) {
            return;
        }

        int margins = (int) getResources().getDimension(R.dimen.order_history_blocks_margin);
        params.setMargins(0, 0, 0, margins);
        rootLayout.setLayoutParams(params);
    }

    private void updateDestinationIcon() {
        if (destinationIcon == null) {
            // nothing to update
            return;
        }

        if (hasArrivalAddress()) {
            setupDestinationIcon();
        } else {
            clearDestinationIcon();
        }
    }

    /**
     * The history item's arrival is wrapped in AddressBeforeCreating so that isEmptyAddress can be
     * called on it; the updatedOrder destination is checked directly. No source means no arrival.
     */
    private boolean hasArrivalAddress() {
        boolean hasDestinationAddress;
        if (ordersHistoryItem != null) {
            AddressAfterCreating addressAfterCreating = ordersHistoryItem.getArrivalAddress();
            hasDestinationAddress = addressAfterCreating != null
                    && !new AddressBeforeCreating(addressAfterCreating).isEmptyAddress();
        } else if (updatedOrder != null) {
            AddressBeforeCreating addressBeforeCreating = updatedOrder.getDestinationAddress();
            hasDestinationAddress = addressBeforeCreating != null && !addressBeforeCreating.isEmptyAddress();
        } else {
            hasDestinationAddress = false;
        }
        return hasDestinationAddress;
    }

    private void setupDestinationIcon() {
        if (getContext() == null) {
            return;
        }

        Drawable drawable = getArrivalDrawable();
        destinationIcon.setImageDrawable(drawable);

        // Padding of small_margin on all four sides together with CENTER_INSIDE shrinks the
        // drawable inside the icon's bounds.
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        destinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        destinationIcon.setPaddingRelative(margin, margin, margin, margin);

        // The visibility change is posted to the view's queue, so it runs after the current
        // updateView pass and overrides the visibility updateArrivalBlock set earlier.
        destinationIcon.post(() -> showDestinationIcon());
    }

    private void clearDestinationIcon() {
        // The image is cleared at once, while the hide waits for the posted runnable.
        destinationIcon.setImageDrawable(null);

        destinationIcon.post(() -> hideDestinationIcon());
    }

    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != View.GONE) {
            destinationIcon.setVisibility(View.GONE);
        }
    }

    private void showDestinationIcon() {
        // Only a GONE icon is made visible; an INVISIBLE icon stays INVISIBLE.
        if (destinationIcon.getVisibility() == View.GONE) {
            destinationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void updateBackground() {
        // STATUS adds top padding and a white background, and DETAIL uses the rounded background;
        // LIST and a null type leave whatever background the root already had.
        if (displayType == DisplayType.STATUS) {
            int padding = (int) getResources().getDimension(R.dimen.small_margin);
            rootLayout.setPaddingRelative(0, padding, 0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (displayType == DisplayType.DETAIL) {
            rootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    private void updateIcons() {
        if (departureIcon == null) {
            // nothing to update
            return;
        }

        // LIST and DETAIL assign both drawables; STATUS also shows or hides the destination icon
        // depending on whether an arrival exists. A null type falls to the last branch, which
        // assigns the same two drawables one icon at a time.
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            setIconDrawables();
        } else if (displayType == DisplayType.STATUS) {
            refreshIcons();
        } else {
            updateDepartureIcon();
            updateArrivalIcon();
        }
    }

    private void updateDepartureIcon() {
        if (getContext() == null) {
            return;
        }

        if (departureIcon != null) {
            Drawable drawable = getDepartureDrawable();
            departureIcon.setImageDrawable(drawable);
        }
    }

    private void updateArrivalIcon() {
        if (getContext() == null) {
            return;
        }

        if (destinationIcon != null) {
            Drawable drawable = getArrivalDrawable();
            destinationIcon.setImageDrawable(drawable);
        }
    }

    /**
     * Sets the cached departure and arrival drawables to their icons.
     */
    private void setIconDrawables() {
        if (getContext() == null) {
            return;
        }

        Drawable departureDrawable = getDepartureDrawable();
        Drawable destinationDrawable = getArrivalDrawable();

        if (departureIcon != null) {
            departureIcon.setImageDrawable(departureDrawable);
        }

        if (destinationIcon != null) {
            destinationIcon.setImageDrawable(destinationDrawable);
        }
    }

    private void updateTimes() {
        // Without a history item, the departure time and cancel label keep their previous state.
        if (ordersHistoryItem == null) {
            return;
        }

        TimeProvider time = TimeProvider.getInstance();
        // Finished orders show the client-inside time; aborted orders show the finish time plus
        // the canceled label. Any other state clears the departure time and hides the label.
        if (ordersHistoryItem.isFinished()) {
            setTimeText(ordersHistoryItem.getClientInsideTime(), time);
            hideCancelLabel();
        } else if (ordersHistoryItem.isAborted()) {
            setTimeText(ordersHistoryItem.getFinishTimeIso(), time);
            showCanceledLabel();
        } else {
            setTextOrHide(departureTime, null);
            hideCancelLabel();
        }
    }

    /**
    * Updates each stop block of order.
    */
    private void updateStops() {
        // An empty stop list hides the block and removes its rows; otherwise the old rows are
        // removed and rebuilt from the current addresses.
        List<AddressAfterCreating> stopAddresses = buildStopsAddresses();
        if (stopAddresses == null || stopAddresses.isEmpty()) {
            hideStops();
            return;
        }

        clearStops();
        addStopViews(stopAddresses);
    }

    private List<AddressAfterCreating> buildStopsAddresses() {
        // When a history item is present but has no stops, updatedOrder is not consulted and the
        // method returns null. The history list is returned as given, while updatedOrder stops are
        // converted one by one with null entries skipped.
        if (ordersHistoryItem != null) {
            List<AddressAfterCreating> addrs = ordersHistoryItem.getStopsAddress();
            if (addrs != null && !addrs.isEmpty()) {
                return addrs;
            }
        } else if (updatedOrder != null) {
            List<AddressBeforeCreating> before = updatedOrder.getStopsAddress();
            if (before != null && !before.isEmpty()) {
                List<AddressAfterCreating> converted = new ArrayList<>();
                for (AddressBeforeCreating b : before) {
                    if (b != null) {
                        converted.add(new AddressAfterCreating(b, true));
                    }
                }
                if (!converted.isEmpty()) {
                    return converted;
                }
            }
        }
        return null;
    }

    /**
     * Same parse, toLocal and format chain as the other times; an empty input, a missing view or
     * any failed step blanks the departure time.
     */
    private void setTimeText(String time, TimeProvider timeProvider) {
        if (TextUtils.isEmpty(time) || departureTime == null) {
            setTextOrHide(departureTime, null);
            return;
        }

        Calendar calendar = DateUtils.parseCalendar(time);
        if (calendar == null) {
            setTextOrHide(departureTime, null);
            return;
        }
        Date deptTime = timeProvider.toLocal(calendar.getTime());
        if (deptTime == null) {
            setTextOrHide(departureTime, null);
            return;
        }
        calendar.setTime(deptTime);

        String resultDate = DateUtils.formatTime(calendar);

        setTextOrHide(departureTime, resultDate);
    }

    private void showCanceledLabel() {
        if (cancelLabel != null) {
            cancelLabel.setText(R.string.order_history_item_canceled_label);
            cancelLabel.setVisibility(View.VISIBLE);
        }
    }

    private void hideCancelLabel() {
        if (cancelLabel != null) {
            cancelLabel.setText(null);
            cancelLabel.setVisibility(View.GONE);
        }
    }

    private void clearStops() {
        if (stopsBlock == null) {
            return;
        }

        // The block is made visible here because an earlier hideStops may have set it to GONE.
        stopsBlock.setVisibility(View.VISIBLE);
        if (stopsBlock.getChildCount() > 0) {
            stopsBlock.removeAllViews();
        }
    }

    private void hideStops() {
        if (stopsBlock != null) {
            stopsBlock.setVisibility(View.GONE);
            stopsBlock.removeAllViews();
        }
    }

    private void addStopViews(List<AddressAfterCreating> stopAddresses) {
        // size counts null entries as well, so the index and total passed on for margins are
        // positions in the original list, not counts of rows added.
        int size = stopAddresses.size();
        for (int i = 0; i < size; i++) {
            AddressAfterCreating address = stopAddresses.get(i);
            if (address == null) {
                continue;
            }

            View addressView = createStopView(address, i, size);
            if (addressView != null) {
                stopsBlock.addView(addressView);
            }
        }
    }

    private View createStopView(AddressAfterCreating address, int index, int total) {
        // The row comes back unattached, and it is null only when no inflater service is
        // available; a null row is simply not added.
        View addressView = getSingleAddressView();
        if (addressView == null) {
            return null;
        }

        TextView addressPlaceholder = addressView.findViewById(R.id.address_placeholder);
        TextView addressTitle = addressView.findViewById(R.id.address_title);
        TextView addressSubtitle = addressView.findViewById(R.id.address_subtitle);
        TextView timeStop = addressView.findViewById(R.id.stop_time_start);
        TextView timeStopEnd = addressView.findViewById(R.id.stop_time_end);

        fillAddressViews(address, addressPlaceholder, addressTitle, addressSubtitle);

        fillStopTimes(address, timeStop, timeStopEnd);

        applyStopBottomMargin(addressView, index, total);

        return addressView;
    }

    private void fillAddressViews(AddressAfterCreating address,
                                  TextView addressPlaceholder,
                                  TextView addressTitle,
                                  TextView addressSubtitle) {
        // Parts are joined with a space and trimmed, then one trailing comma is removed when the
        // title is longer than one character. For example, "Main St 5," becomes "Main St 5", while
        // a lone "," stays as it is.
        String title = address.getAddressTitle(AddressAfterCreating.AddressPart.ARRIVAL, " ").trim();
        if (title.length() > 1 && title.endsWith(",")) {
            title = title.substring(0, title.length() - 1);
        }

        String sub = address.getAddressSubtitle();

        // Both branches fall back to getStrangeAddress for an empty title; they differ only in
        // whether the text goes to the title and subtitle pair or to the single placeholder line.
        if (!TextUtils.isEmpty(sub)) {
            if (title.isEmpty()) {
                title = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.AddressPart.ARRIVAL, ", ");
            }
            setTextOrHide(addressPlaceholder, null);
            setTextOrHide(addressTitle, title);
            setTextOrHide(addressSubtitle, sub);
        } else {
            if (title.isEmpty()) {
                title = AddressAfterCreating.getStrangeAddress(address, AddressAfterCreating.AddressPart.ARRIVAL, ", ");
            }
            setTextOrHide(addressTitle, null);
            setTextOrHide(addressSubtitle, null);
            setTextOrHide(addressPlaceholder, title);
        }
    }

    private void fillStopTimes(AddressAfterCreating address,
                               TextView timeStopStart,
                               TextView timeStopEnd) {
        String iso = address.getStopTimeIso8601();
        if (TextUtils.isEmpty(iso)) {
            // A missing or unparsable stop time fills both fields with "00:00", but
            // setTimesVisibility then hides them, so that text is never shown.
            setTextOrHide(timeStopStart, "00:00");
            setTextOrHide(timeStopEnd, "00:00");
            setTimesVisibility(timeStopStart, timeStopEnd);
            return;
        }

        Calendar calendar = DateUtils.parseCalendar(iso);
        if (calendar == null) {
            setTextOrHide(timeStopStart, "00:00");
            setTextOrHide(timeStopEnd, "00:00");
            setTimesVisibility(timeStopStart, timeStopEnd);
            return;
        }
        // Unlike the other time fields, a null local date keeps the parsed time instead of
        // blanking the field.
        Date localStop = TimeProvider.getInstance().toLocal(calendar.getTime());
        if (localStop != null) {
            calendar.setTime(localStop);
        }
        int duration = address.getStopDuration();
        // The end time is computed on a clone so the start Calendar is not moved; for example, a
        // start of 14:05 with a duration of 600 seconds gives an end of 14:15.
        Calendar timeCancel = (Calendar) calendar.clone();
        timeCancel.add(Calendar.SECOND, duration);

        String time = DateUtils.formatTime(calendar);
        String timeCancelTxt = DateUtils.formatTime(timeCancel);

        setTextOrHide(timeStopStart, time);
        setTextOrHide(timeStopEnd, timeCancelTxt);
        if (timeStopStart != null) { timeStopStart.setVisibility(View.VISIBLE); }
        if (timeStopEnd != null) { timeStopEnd.setVisibility(View.VISIBLE); }
    }

    private void applyStopBottomMargin(View addressView, int index, int total) {
        // Every row except the one at the last index gets a bottom margin of smallest_margin; with
        // a total of 3, indexes 0 and 1 get the margin and index 2 does not.
        if (index >= total - 1) {
            return;
        }

        ViewGroup.LayoutParams params = addressView.getLayoutParams();
        // Inflating with stopsBlock as the parent but without attaching gives the row
        // LinearLayout.LayoutParams, so this check normally passes.
        if (!(params instanceof LinearLayout.LayoutParams)) {
            return;
        }

        LinearLayout.LayoutParams parentParams = (LinearLayout.LayoutParams) params;
        int marginPx = (int) getResources().getDimension(R.dimen.smallest_margin);
        parentParams.setMargins(0, 0, 0, marginPx);
        addressView.setLayoutParams(parentParams);
    }

    private void showCombinedOrder() {
        combinedBackground.setVisibility(View.VISIBLE);
        combinedIcon.setVisibility(View.VISIBLE);
        combinedMsg.setVisibility(View.VISIBLE);

        combinedIcon.setImageDrawable(getCombinedDrawable());
        combinedMsg.setText(R.string.combined_trip_view_title);
    }

    private void hideCombinedOrder() {
        combinedBackground.setVisibility(View.GONE);
        combinedIcon.setVisibility(View.GONE);
        combinedMsg.setVisibility(View.GONE);

        combinedIcon.setImageDrawable(null);
        combinedMsg.setText(null);
    }

    private void updateCombinedBlock() {
        // The badge appears only for a LIST history item that is part of a combined order and has
        // a positive total. With a total of 0 it stays hidden, while a total of 250.0 shows it; a
        // NaN total also fails the greater-than-zero test and hides it.
        if (displayType != DisplayType.LIST
                || ordersHistoryItem == null
                || !ordersHistoryItem.isPartOfCombined()
                || !(getOrderCost() > 0)) {
            hideCombinedOrder();
            return;
        }

        showCombinedOrder();
    }

    private double getOrderCost() {
        return (ordersHistoryItem != null) ? ordersHistoryItem.getTotalSum() : 0;
    }

    private void updateConsumer() {
        if ((ordersHistoryItem == null) || (consumerView == null)) {
            if (consumerView != null) {
                consumerView.setText(null);
                consumerView.setVisibility(View.GONE);
            }
            return;
        }

        String employeeName = ordersHistoryItem.getEmployeeName();
        int employeeId = ordersHistoryItem.getEmployeeId();

        // The consumer line appears only when the employee name is non-empty and the employee ID
        // is positive; an ID of 0 hides it even when a name is present.
        if (TextUtils.isEmpty(employeeName) || employeeId <= 0) {
            consumerView.setText(null);
            consumerView.setVisibility(View.GONE);
            return;
        }

        consumerView.setText(employeeName);
        consumerView.setVisibility(View.VISIBLE);
    }

    /**
     * Update total amount field
     */
    private void updateTotalAmount() {
        // In LIST, the departure title's end margin is reset to 0 and the price shows only when
        // OrderFacade allows it. PaymentManager formats the price when payment format is enabled,
        // and formatTotalSum formats it otherwise. A hidden price is INVISIBLE so the row keeps
        // its width, and with no history item the amount view is left unchanged.
        if (displayType == DisplayType.LIST) {
            applyRightMargin(departureTitle, 0);
            if (OrderFacade.getInstance().isPriceVisible()) {
                if (ordersHistoryItem != null) {
                    if (OrderFacade.getInstance().isPaymentFormatEnabled()) {
                        totalAmount.setText(PaymentManager.getInstance().formatAmount(ordersHistoryItem.getTotalSum()));
                    } else {
                        totalAmount.setText(formatTotalSum(ordersHistoryItem.getTotalSum()));
                    }
                    totalAmount.setVisibility(View.VISIBLE);
                }
            } else {
                totalAmount.setText(null);
                totalAmount.setVisibility(View.INVISIBLE);
            }
        } else {
            // In other modes, the departure title gets a medium_margin end margin, the amount is
            // removed from the layout, and the root gets its bottom block margin.
            int margin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            applyRightMargin(departureTitle, margin);
            totalAmount.setText(null);
            totalAmount.setVisibility(View.GONE);
            updateBlockMargin();
        }
    }

    private void applyRightMargin(View view, int margin) {
        if (view == null) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // In right-to-left layouts the end side is on the left, so the left margin is set instead
        // of the right.
        if (ThemeUtils.isLeftToRight()) {
            params.rightMargin = margin;
        } else {
            params.leftMargin = margin;
        }
        view.setLayoutParams(params);
        view.requestLayout();
    }

    private String formatTotalSum(double sum) {
        // Formats with the provider's locale and PaymentManager's currency pattern; that pattern
        // has to take one floating-point argument, since String.format throws when a double meets
        // a non-floating conversion.
        return String.format(
            LocaleProvider.getInstance().getLocale(),
            PaymentManager.getInstance().getCurrencyFormat(),
            sum
        );
    }

    private void refreshIcons() {
        updateDepartureIcon();
        updateDestinationIcon();
    }

    private View getSingleAddressView() {
        // A null inflater makes createStopView return null, and that stop row is skipped.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        // The stop row is inflated against stopsBlock without attaching; addStopViews() attaches it.
        View addressView = inflater.inflate(R.layout.layout_order_history_detail_single_address, stopsBlock, false);
        ImageView addressIcon = addressView.findViewById(R.id.address_icon);
        // The row's icon gets a start margin of small_margin, so it sits correctly in both layout
        // directions.
        ViewLayoutUtils.setMargin(addressIcon, (int) getResources().getDimension(R.dimen.small_margin), ViewLayoutUtils.Side.START);

        // The icon padding depends only on updatedOrder being set, even when a history item is
        // also present.
        if (updatedOrder != null) {
            int iconPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addressIcon.setPaddingRelative(iconPadding, iconPadding, iconPadding, iconPadding);
        }
        return addressView;
    }

    private void setTimesVisibility(TextView startTime, TextView endTime) {
        // Outside STATUS, the stop times become INVISIBLE and keep their space; in STATUS they
        // become GONE.
        int visibility = displayType != DisplayType.STATUS ? View.INVISIBLE : View.GONE;

        if (startTime != null) {
            startTime.setVisibility(visibility);
        }
        if (endTime != null) {
            endTime.setVisibility(visibility);
        }
    }

    /**
     * Only stores the type; the view is not redrawn until updateView is called.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Only stores the item; call updateView afterwards to render it.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem order) {
        this.ordersHistoryItem = order;
    }

    /** The shared icon cache is dropped, as on a theme change. */
    public static void clearCache() {
        resetDrawables();
    }

    public static void resetDrawables() {
        // The chained assignment nulls all three shared drawables, so each getter reloads on its
        // next call.
        departureDrawable = arrivalDrawable = combinedDrawable = null;
    }

    private Drawable getArrivalDrawable() {
        if (arrivalDrawable == null) {
            // Loaded once with whichever view's context calls first, then reused by every instance
            // until resetDrawables runs.
            arrivalDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
        }
        return arrivalDrawable;
    }

    private Drawable getDepartureDrawable() {
        if (departureDrawable == null) {
            departureDrawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
        }
        return departureDrawable;
    }

    private Drawable getCombinedDrawable() {
        if (combinedDrawable == null) {
            // The combined icon is tinted once with accent_button_text_color when loaded, and
            // later calls reuse that tinted drawable.
            combinedDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_combined, R.color.accent_button_text_color);
        }
        return combinedDrawable;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        // Stores the order without rendering it; rootLayout must already be bound, which both
        // constructors ensure.
        this.updatedOrder = updatedOrder;
        // The white background is applied immediately; a later updateView in DETAIL mode replaces
        // it with the rounded background.
        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }
}
