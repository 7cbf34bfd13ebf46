/*
 * The sheet's views are inflated only by inflateViews, and every method copes with them being null
 * before that, mostly through setVisibleView's null check. The crew shown as selected is looked up
 * in getSelectedCrew: first in OrderFacade, then in the swipe pager, then, for a created order,
 * the assigned crew. applyPlaceholder shows one placeholder by type, but only while no crew is
 * selected and the crew list has not loaded. Edits use editType, detailState and pending flags,
 * with finishCurrentEdit or clearEdit ending them. The pagers report through the two listener
 * interfaces implemented here, and those reports are passed on to OrderContentListener.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.List;

import app.favorite.model.AnimatingContainerState;
import app.favorite.model.CrewSortOrder;
import app.favorite.model.ListOrderState;
import app.favorite.model.RoutePointFocus;
import app.order.OrderFacade;
import crews.CrewRepository;

/**
 * Content of the order's bottom sheet on the select crew screen: the info line, the placeholder
 * shown while crews are looked for, the crew lists in tabs, the swipe pager of the crews to pick
 * from, the chosen crew's card and the combined order's card. It keeps the sheet's animating
 * state and the edit that is running, and tells the screen through OrderContentListener.
 */
public class OrderContentView extends OverScrollBaseView implements SelectCrewPagerView.PagerListener,
        SelectCrewSwipePagerView.SwipeListener {

    /** Tab indexes of the crew lists; the optional tabs are packed after the nearest one. */
    public static final int TAB_NEAREST = 0;
    /**
     * onTabSelected maps index 1 to MOST_RATED and 2 to FAVOURITE. Every other index, 0 included,
     * falls back to NEAREST.
     */
    public static final int TAB_MOST_RATED = 1;
    public static final int TAB_FAVOURITE = 2;

    /** The placeholder shown while the content has nothing to show yet. */
    public enum PlaceHoldersType {
        /**
         * ORDER_STATE shows the multi-line placeholder and starts its pulse. PRE_ORDER shows the
         * two-line one, which pulses by itself once attached. AUTO_SEARCH, like any other value,
         * shows the single-line one.
         */
        ORDER_STATE,
        PRE_ORDER,
        AUTO_SEARCH
    }

    /** The edits the content can run on a created order. */
    private enum EditType {
        /**
         * NONE is the idle value restored by finishCurrentEdit and clearEdit. Any other value
         * makes isAnyEditActive true and canExpand false.
         */
        NONE,
        COMMENT,
        PHONE,
        REQUIREMENTS,
        SUGGESTED
    }

    /** What the content asks of the screen that holds it. */
    public interface OrderContentListener {
        void hideAmountEditor();
        void enableGeocodeFromCurrentPosition();
        boolean isPanelLocked();
        void onOrderAborted();
        void onShareClicked();
        void startAddressSelection(RoutePointFocus addressType, UpdatedOrder order, Runnable runnable);
        void setKeyboardPanMode();
        void scheduleRefresh();
        void setKeyboardResizeMode();
        /**
         * Called with (true, finishCurrentEdit, true, true) when details open for editing, and
         * with (false, null, done, done) when an edit ends.
         */
        void updateFooterButton(boolean isVisible, Runnable clickAction, boolean allowContinue, boolean usePendingUpdate);
        void setTabLayoutVisible(boolean isVisible);
        void onWarningRequested();
        void resetMapState(Runnable callback);
        void resetMapPointVisibility();
        void checkOrderUpdates();
        void updateEditView();
        void onStatusChanged();
        void onCrewSelectionChanged(boolean hasSelection);
        void onStatusAction(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorHandler);
        void onResetCrewSelection();
        void onOrderDataRequested();
        boolean isContentLoaded();
        void setCrewPanelExpanded(boolean expand);
        boolean canCombineOrders();
        void setAutoZoom(boolean flag);
        void resetOverlayBackgrounds();
        void cancelAssignedCrewOrder();
        void closeOrderScreen();
        void loadAssignedDriver();
        boolean isWaitingCrewConfirmation();
        void resetMapState2();
        void leaveOrderFlow();
        void restartCrewTracking();
        void requestAuction(int amount);
        void openAddCard(String returnUrl);
        void updatePreliminaryCost();
        void vibrate();
        void updatePaymentInfo(@Nullable PaymentOptionsForEdit options, String formattedTotalCosst);
        void onFlapStateChanged(boolean expanded);
        void restoreLayoutState();
        void reloadOrder();
        void openFundsFilling();
        void onBottomSheetExpanded();
        void onOrdersCounterChanged();
        void onStartTicking();
        void onOrderStateUpdated();
        void onPanelsSwitched();
        void onContainerExpanded();
        void onCollapseRequested();
        void onShowDialogRequested();
        void setActionButtonText(String buttonPriceText);
        void setMainContainerDraggingState(boolean isDraggingEnabled);
        void onOrderAction(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorHandler);
        boolean isSearching();
        void onCrewListReset();
        void onAuctionAmountSelected(int amount);
        void resetToDefaultState();
        void loadClients();
        void onListTabChanged(CrewSortOrder selectedTab);
        void onLayoutHeightChanged();
        void onCrewInfoShown();
        boolean isCombinedOrderAllowed();
    }

    @Nullable
    private OrderContentListener listener;
    @Nullable
    private CrewInfoView.SelectionListener imagesClickHandler;

    /**
     * This field and the view fields below stay null until inflateViews runs.
     */
    private ScrollView scrollView;
    private TextView textInfoView;
    private TextView messageView;
    private ProgressBar progressView;
    private ProgressBar agreementProgress;
    private View gpsBlock;
    private View prepaidBadge;
    private View prizeChangeInfo;
    private View groupSelectionButton;
    private View cancelButton;
    private SingleLineViewPlaceholder autoSearchPlaceholder;
    private DoubleLineViewPlaceholder preOrderPlaceholder;
    private MultiLineViewPlaceholder orderStatePlaceholder;
    private TabViewPlaceholder tabsPlaceholder;
    private SelectCrewPagerView crewPager;
    private SelectCrewSwipePagerView swipePager;
    private CrewInfoView crewInfoView;
    private ComboCrewInfoView comboInfoView;

    /**
     * expanded is derived from this in setAnimatingContainerState, but setExpanded can later
     * change it on its own.
     */
    private AnimatingContainerState animatingState = AnimatingContainerState.COLLAPSED;
    /**
     * prepareForExpand sets EXPANDED and resetContentState sets COLLAPSED.
     * setAnimatingContainerState clears it, which ends isExpanding or isCollapsing.
     */
    @Nullable
    private AnimatingContainerState targetState;
    @Nullable
    private ListOrderState listOrderState;
    @Nullable
    private PlaceHoldersType placeHolderType;
    private CrewSortOrder currentTab = CrewSortOrder.NEAREST;
    private EditType editType = EditType.NONE;
    /**
     * Created lazily by getUpdatedOrderWorkCopy, replaced by updateSuggestedOrder and dropped by
     * clearPendingEdits.
     */
    @Nullable
    private UpdatedOrder workCopy;

    private boolean detailState;
    private boolean updating;
    private boolean doneButtonClicked;
    private boolean inPrizeChangeInfoState;
    private boolean listItemSelected;
    private boolean loading;
    private boolean expanded;
    private boolean scrollEnabled = true;
    private boolean cancelDialogShown;
    private boolean paymentsChanged;
    /**
     * Set by markCrewRefreshPending and consumed by refreshIfReady once the view is attached.
     */
    private boolean crewRefreshPending;
    private boolean editPending;
    private boolean suggestedPending;
    /**
     * Once true, applyPlaceholder shows no placeholder. restartAutoSearch sets it back to false.
     */
    private boolean crewListLoaded;
    /**
     * The default 0 leaves onMeasure's height unbounded.
     */
    private int screenHeight;
    /**
     * 0 means nothing is cached. See getItemHeightForAnimation.
     */
    private int cachedItemHeight;

    public OrderContentView(Context context) {
        super(context);
    }

    public void setListener(@Nullable OrderContentListener listener) {
        this.listener = listener;
    }

    /** Taps on the crew cards' photos go to this handler. */
    public void setImagesClickHandler(@Nullable CrewInfoView.SelectionListener handler) {
        imagesClickHandler = handler;
        // Before inflation there is no card. The handler is kept and applied in inflateViews.
        if (crewInfoView != null) {
            crewInfoView.setListener(handler);
        }
    }

    /** Inflates the layout once; the views are looked up here and stay null before it. */
    public void inflateViews() {
        // textInfoView marks that inflation has happened. A second call returns here, so the
        // layout and listeners are never added twice.
        if (textInfoView != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);
        scrollView = findViewById(R.id.order_content_scroll);
        textInfoView = findViewById(R.id.order_content_info_text);
        messageView = findViewById(R.id.order_content_message);
        progressView = findViewById(R.id.order_content_progress);
        agreementProgress = findViewById(R.id.order_content_agreement_progress);
        gpsBlock = findViewById(R.id.order_content_gps_block);
        prepaidBadge = findViewById(R.id.order_content_prepaid_badge);
        prizeChangeInfo = findViewById(R.id.order_content_prize_change_info);
        groupSelectionButton = findViewById(R.id.order_content_group_selection_button);
        cancelButton = findViewById(R.id.order_content_cancel);
        autoSearchPlaceholder = findViewById(R.id.order_content_auto_search_placeholder);
        preOrderPlaceholder = findViewById(R.id.order_content_pre_order_placeholder);
        orderStatePlaceholder = findViewById(R.id.order_content_order_state_placeholder);
        tabsPlaceholder = findViewById(R.id.order_content_tabs_placeholder);
        crewPager = findViewById(R.id.order_content_crew_pager);
        swipePager = findViewById(R.id.order_content_swipe_pager);
        crewInfoView = findViewById(R.id.order_content_crew_info);
        comboInfoView = findViewById(R.id.order_content_combo_info);

        crewPager.setListener(this);
        swipePager.setListener(this);
        crewInfoView.setListener(imagesClickHandler);
        // Returning true consumes the touch, so the ScrollView does not scroll while scrolling is
        // disabled, for example between prepareForExpand and applyExpandedState.
        scrollView.setOnTouchListener((v, event) -> !scrollEnabled);
        gpsBlock.setOnClickListener(v -> {
            if (listener != null) {
                listener.enableGeocodeFromCurrentPosition();
            }
        });
        groupSelectionButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onResetCrewSelection();
            }
        });
        cancelButton.setOnClickListener(v -> showCancelDialog());
        // A placeholder type set before inflation had no views to show. It takes effect here.
        applyPlaceholder();
    }

    //region states

    public AnimatingContainerState getAnimatingState() {
        return animatingState;
    }

    public void setAnimatingContainerState(AnimatingContainerState state) {
        // Setting a state ends the animation that is under way, so isExpanding and isCollapsing
        // both become false.
        targetState = null;
        animatingState = state;
        // For example, SELECTION or COLLAPSED gives false, and MAXIMIZED gives true.
        expanded = state == AnimatingContainerState.EXPANDED || state == AnimatingContainerState.MAXIMIZED;
    }

    @Nullable
    public ListOrderState getListOrderState() {
        return listOrderState;
    }

    /** A null state clears the content, as when the order has ended; the screen hears of each change. */
    public void setOrderState(@Nullable ListOrderState state) {
        // Setting the same state again leaves changed false and notifies nothing.
        boolean changed = listOrderState != state;
        listOrderState = state;
        if (state == null) {
            // A null state hides the crew card, swipe pager, combined card, crew pager and tabs
            // placeholder.
            hideAllCrewViews();
            setVisibleView(crewPager, false);
        }
        // Choosing a crew keeps the choice's own bottom block; the status panel follows an order.
        if (changed && listener != null && state != ListOrderState.SELECTING_AVAILABLE_CREW) {
            listener.onOrderStateUpdated();
        }
    }

    public void setPlaceHolderType(PlaceHoldersType type) {
        placeHolderType = type;
        // Applied at once, unless a crew is selected or the crew list has loaded, in which case
        // every placeholder stays hidden.
        applyPlaceholder();
    }

    public boolean isCrewSelectionMode() {
        return listOrderState == ListOrderState.SELECTING_AVAILABLE_CREW;
    }

    public void setCurrentTabsState(CrewSortOrder sortOrder) {
        currentTab = sortOrder;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Only the collapsed and selection states can grow, and never while an edit runs. */
    public boolean canExpand() {
        // For example, COLLAPSED with details open gives false, and EXPANDED gives false whatever
        // the edit state.
        return (animatingState == AnimatingContainerState.COLLAPSED || animatingState == AnimatingContainerState.SELECTION)
                && !isAnyEditActive() && !detailState;
    }

    public boolean isExpanding() {
        return targetState == AnimatingContainerState.EXPANDED || targetState == AnimatingContainerState.MAXIMIZED;
    }

    public boolean isCollapsing() {
        return targetState == AnimatingContainerState.COLLAPSED;
    }

    /** Marks the expand animation that is about to run; the next state set ends it. */
    public void prepareForExpand() {
        targetState = AnimatingContainerState.EXPANDED;
        // Scrolling stays off until applyExpandedState turns it back on.
        setScrollEnabled(false);
    }

    public void showExpandedContent() {
        setVisibleView(textInfoView, true);
        // The crew list is shown only in selection mode and only when the repository has crews.
        if (isCrewSelectionMode() && isCrewListAvailable()) {
            showCrewList();
        }
        if (listener != null) {
            listener.onContainerExpanded();
        }
    }

    public void applyExpandedState() {
        // The state is set first, which clears targetState, before scrolling is re-enabled and the
        // screen hears onContainerExpanded.
        setAnimatingContainerState(AnimatingContainerState.EXPANDED);
        setScrollEnabled(true);
        showExpandedContent();
    }

    /** Back to the collapsed look: no edit, no details, lists scrolled to the top. */
    public void resetContentState() {
        // isCollapsing stays true until the next setAnimatingContainerState. clearEdit drops the
        // edit without telling the screen, unlike finishCurrentEdit.
        targetState = AnimatingContainerState.COLLAPSED;
        clearEdit();
        hideCrewPager();
        resetScroll();
    }

    public void resetAllViews(boolean hideDetails) {
        // With hideDetails false, detailState is kept. editType is left untouched either way.
        if (hideDetails) {
            detailState = false;
        }
        setInPrizeChangeInfoState(false);
        hidePrizeChangeInfo();
        setVisibleView(groupSelectionButton, false);
        setVisibleView(messageView, false);
        resetScroll();
        refreshOrderInfo();
    }

    /** The content is measured no taller than this; 0 or less leaves it unbounded. */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        // Asks for a new layout so that onMeasure applies the new bound.
        requestLayout();
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void scrollToTop() {
        if (scrollView != null) {
            // Scrolls to the top with an animation, whereas resetScroll jumps there at once.
            scrollView.smoothScrollTo(0, 0);
        }
    }

    public void resetScroll() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenHeight > 0) {
            // The content never grows past the screen it was measured for.
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // With screenHeight 1800: an EXACTLY 2000 spec becomes AT_MOST 1800, EXACTLY 1500 is
            // kept, and UNSPECIFIED becomes AT_MOST 1800. An oversized exact size therefore turns
            // into an upper bound.
            if (mode == MeasureSpec.UNSPECIFIED || size > screenHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //endregion

    //region edits

    public boolean isDetailState() {
        return detailState;
    }

    /** Opens the order's details for editing; the footer button ends the edit. */
    public void setDetailEdit() {
        // Setting detailState makes isEditing true and canExpand false until the edit ends.
        detailState = true;
        if (listener != null) {
            listener.setKeyboardResizeMode();
            // The footer button's action is finishCurrentEdit, so pressing it closes the details.
            listener.updateFooterButton(true, this::finishCurrentEdit, true, true);
        }
    }

    public boolean isAnyEditActive() {
        return editType != EditType.NONE;
    }

    /** True while an update of the order is on its way, when nothing may be edited. */
    public boolean isNoEditActive() {
        return updating;
    }

    public boolean isCommentEdit() {
        return editType == EditType.COMMENT;
    }

    public boolean isPhoneEdit() {
        return editType == EditType.PHONE;
    }

    public boolean isRequirementsEdit() {
        return editType == EditType.REQUIREMENTS;
    }

    public boolean isSuggestedEdit() {
        return editType == EditType.SUGGESTED || suggestedPending;
    }

    public boolean isEditing() {
        return isAnyEditActive() || detailState;
    }

    public boolean isEditingShown() {
        return isEditing() && getVisibility() == VISIBLE;
    }

    /** The details stay open while the map is used to pick an address of the edit. */
    public boolean isKeepingDetailEdit() {
        return detailState && (isAnyEditActive() || editPending);
    }

    public boolean isCancelDialogShown() {
        return cancelDialogShown;
    }

    public void setDoneButtonClicked(boolean clicked) {
        doneButtonClicked = clicked;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
        showProgress(updating);
    }

    /** Set when the order's update is sent; cleared when its answer came. */
    public void setOrderUpdatedNow(boolean updatedNow) {
        if (!updatedNow) {
            setUpdating(false);
        }
    }

    /** Ends the running edit; a done click sends the changes, otherwise they are dropped. */
    public void finishCurrentEdit() {
        // The done flag is read before anything else resets. It is cleared only after the screen
        // has been told, so each done click counts for exactly one finish.
        boolean done = doneButtonClicked;
        editType = EditType.NONE;
        detailState = false;
        editPending = false;
        if (listener != null) {
            listener.setKeyboardPanMode();
            listener.updateEditView();
            // The preliminary cost is recomputed only after a done click and only when payments
            // changed. paymentsChanged itself is not cleared here.
            if (done && paymentsChanged) {
                listener.updatePreliminaryCost();
            }
            // The footer is hidden. The done flag tells the screen whether to continue and whether
            // to use the pending update.
            listener.updateFooterButton(false, null, done, done);
        }
        doneButtonClicked = false;
        refreshOrderInfo();
    }

    /** Drops the edit state without telling the screen. */
    public void clearEdit() {
        // workCopy and suggestedPending are left as they are, so a suggested edit still reports
        // true from isSuggestedEdit.
        editType = EditType.NONE;
        detailState = false;
        editPending = false;
    }

    public void clearPendingEdits() {
        workCopy = null;
        editPending = false;
        suggestedPending = false;
        // The facade's pending changes are cleared too, so the next createUpdatedOrderCopy builds
        // an empty UpdatedOrder.
        OrderFacade.getInstance().setUpdatedOrder(null);
    }

    public void markEditPending() {
        editPending = true;
    }

    public void markSuggestedPending() {
        suggestedPending = true;
    }

    public void markCrewRefreshPending() {
        crewRefreshPending = true;
    }

    public void markCrewListLoaded() {
        crewListLoaded = true;
    }

    /** Runs the refreshes marked pending once the content is on screen. */
    public void refreshIfReady() {
        // When not attached, the method returns with the pending flags still set, so a later call
        // can run them.
        if (!isAttachedToWindow()) {
            return;
        }
        if (crewRefreshPending) {
            crewRefreshPending = false;
            refreshCrewGroupView();
        }
        if (editPending) {
            editPending = false;
            // refreshOrderAndRequirements calls refresh itself, so with an edit pending refresh
            // also runs a second time below.
            refreshOrderAndRequirements();
        }
        refresh();
    }

    /** The changes being made, starting from the order's last sent changes. */
    public UpdatedOrder getUpdatedOrderWorkCopy() {
        // Built on first use. Later calls return the same object until clearPendingEdits or
        // updateSuggestedOrder replaces it.
        if (workCopy == null) {
            workCopy = createUpdatedOrderCopy();
        }
        return workCopy;
    }

    /** A new copy of the order's changes, so the map and the pin do not share one. */
    public UpdatedOrder createUpdatedOrderCopy() {
        // Called from getUpdatedOrderWorkCopy, workCopy is null, so the source is the facade's
        // order. Called directly while a work copy exists, it copies the work copy into a separate
        // object.
        UpdatedOrder source = workCopy != null ? workCopy : OrderFacade.getInstance().getUpdatedOrder();
        UpdatedOrder copy = new UpdatedOrder();
        if (source != null) {
            List<AddressBeforeCreating> addresses = new ArrayList<>();
            // The departure address goes first, then the destinations in their order. With two
            // destinations the list holds three entries.
            addresses.add(source.getDepartureAddress());
            for (int i = 0; i < source.getDestinationAddressesCount(); i++) {
                addresses.add(source.getDestinationAddressAtIndex(i));
            }
            copy.setAddresses(addresses);
            // Only the addresses, the phone and the passenger are copied. Every other field keeps
            // UpdatedOrder's defaults.
            copy.setPhoneToDial(source.getPhoneToDial());
            copy.setPassenger(source.getPassenger());
        }
        return copy;
    }

    /** The route the server suggested replaces the one being edited. */
    public void updateSuggestedOrder(UpdatedOrder order) {
        // The given object itself becomes the work copy, so later edits through
        // getUpdatedOrderWorkCopy change it directly.
        workCopy = order;
        editType = EditType.SUGGESTED;
        // The pending flag is cleared, but editType SUGGESTED keeps isSuggestedEdit true.
        suggestedPending = false;
        refreshOrderInfo();
    }

    public boolean isInPrizeChangeInfoState() {
        return inPrizeChangeInfoState;
    }

    public void setInPrizeChangeInfoState(boolean inState) {
        inPrizeChangeInfoState = inState;
        setVisibleView(prizeChangeInfo, inState);
    }

    public boolean isPrizeChangeInfoShown() {
        // Before inflation there is no view, so this reports false.
        return prizeChangeInfo != null && prizeChangeInfo.getVisibility() == VISIBLE;
    }

    public void hidePrizeChangeInfo() {
        setVisibleView(prizeChangeInfo, false);
    }

    public void showGroupSelectionButton() {
        setVisibleView(groupSelectionButton, true);
    }

    private void showCancelDialog() {
        // Prevents stacking dialogs. The flag is cleared on dismiss, whichever button closed the
        // dialog.
        if (cancelDialogShown) {
            return;
        }
        cancelDialogShown = true;
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.order_content_cancel_confirm)
                .setPositiveButton(R.string.order_content_cancel_yes, (dialog, which) -> {
                    if (listener != null) {
                        // Only the positive button cancels the order through the screen. The
                        // negative button just closes the dialog.
                        listener.cancelAssignedCrewOrder();
                    }
                })
                .setNegativeButton(R.string.order_content_cancel_no, null)
                .setOnDismissListener(dialog -> cancelDialogShown = false)
                .show();
    }

    //endregion

    //region crews

    public boolean hasSelectedCrew() {
        return getSelectedCrew() != null;
    }

    /** The crew picked in the lists; for a created order, the crew that took it. */
    @Nullable
    private CrewInfo getSelectedCrew() {
        CrewInfo crew = OrderFacade.getInstance().getSelectedCrew();
        if (crew == null && swipePager != null) {
            // The swipe pager's selection counts only when the facade holds no selected crew.
            crew = swipePager.getSelectedItem();
        }
        if (crew == null && listOrderState == ListOrderState.UPDATING_CREATED_ORDER_STATE) {
            // The assigned crew is used only for a created order being updated, and only when
            // nothing was picked.
            crew = OrderFacade.getInstance().getAssignedCrewInfo();
        }
        return crew;
    }

    /** A crew is picked in the list and the selection can be confirmed. */
    public boolean isSelectionReady() {
        // Both conditions are needed. onCrewListEvent sets the list flag, and a crew must also be
        // found by getSelectedCrew.
        return listItemSelected && getSelectedCrew() != null;
    }

    public void setListItemSelected(boolean selected) {
        listItemSelected = selected;
    }

    public boolean isCrewListAvailable() {
        // Needs both an inflated pager and at least one crew in the repository.
        return crewPager != null && CrewRepository.getInstance().hasAvailableCrews();
    }

    public void showCrewList() {
        setVisibleView(crewPager, true);
        setVisibleView(tabsPlaceholder, false);
        if (crewPager != null) {
            // The pager's tabs are rebuilt on every show.
            crewPager.refreshTabs();
        }
        if (listener != null) {
            listener.setTabLayoutVisible(true);
        }
    }

    public void showCrewsList() {
        showCrewList();
    }

    public void hideCrewList() {
        hideCrewPager();
    }

    public void hideCrewPager() {
        setVisibleView(crewPager, false);
        setVisibleView(tabsPlaceholder, false);
        if (listener != null) {
            listener.setTabLayoutVisible(false);
        }
    }

    public void showCrewPagerAnimated() {
        if (crewPager == null) {
            return;
        }
        // The pager starts transparent and fades to opaque over 250 ms after it becomes visible.
        crewPager.setAlpha(0f);
        showCrewList();
        crewPager.animate().alpha(1f).setDuration(250L).start();
    }

    /** The picked crew's card replaces the lists. */
    public void showSelectedCrew() {
        CrewInfo crew = getSelectedCrew();
        if (crewInfoView != null) {
            // With choose mode off, a tap on the card reaches the handler only in auction mode.
            crewInfoView.setDriverChooseMode(false);
            crewInfoView.setAvailableCrew(crew);
        }
        hideCrewPager();
        setVisibleView(swipePager, false);
        // With no crew found, the card stays hidden while the lists are hidden too.
        setVisibleView(crewInfoView, crew != null);
        // A crew picked from the free crews has no order yet, so no chat to show it in.
        if (crew != null && listener != null && listOrderState != ListOrderState.UPDATING_CREATED_ORDER_STATE
                && listOrderState != ListOrderState.SELECTING_AVAILABLE_CREW) {
            listener.onCrewInfoShown();
        }
    }

    public void showSwipePagerOnly() {
        // Everything else is hidden first. The swipe pager is then refilled, and the facade's
        // selection is restored in it.
        hideAllCrewViews();
        if (swipePager != null) {
            swipePager.setItems(CrewRepository.getInstance().getAvailableCrews());
            CrewInfo crew = OrderFacade.getInstance().getSelectedCrew();
            if (crew != null) {
                swipePager.setSelectedItem(crew);
            }
        }
        setVisibleView(swipePager, true);
    }

    public void hideAllExceptCrewInfo() {
        hideCrewPager();
        setVisibleView(swipePager, false);
        setVisibleView(comboInfoView, false);
        hidePlaceholders();
        showSelectedCrew();
    }

    public void hideSwipeAndCombo() {
        setVisibleView(swipePager, false);
        setVisibleView(comboInfoView, false);
    }

    public void hideCrewViews() {
        setVisibleView(crewInfoView, false);
        setVisibleView(swipePager, false);
    }

    public void hideAllCrewViews() {
        hideCrewViews();
        setVisibleView(comboInfoView, false);
        setVisibleView(crewPager, false);
        setVisibleView(tabsPlaceholder, false);
    }

    /** Shows what follows the crew choice: the card of a picked crew, or the search again. */
    public void updateCrewUiAfterSelect() {
        // The selection is checked again below. showSelectedCrew does not change it, so both
        // checks agree.
        if (hasSelectedCrew()) {
            showSelectedCrew();
        } else {
            hideCrewViews();
            // Without a crew the placeholder comes back, unless the crew list has already loaded.
            applyPlaceholder();
        }
        if (listener != null) {
            listener.onCrewSelectionChanged(hasSelectedCrew());
        }
    }

    public void restartAutoSearch() {
        // The loaded flag is cleared before the type is set, so that applyPlaceholder can show the
        // auto-search placeholder.
        crewListLoaded = false;
        setOrderState(ListOrderState.ORDER_AUTO_SEARCH);
        setPlaceHolderType(PlaceHoldersType.AUTO_SEARCH);
    }

    public void refreshCrewGroupView() {
        crewRefreshPending = false;
        if (comboInfoView != null) {
            comboInfoView.updateView();
        }
        // A hidden swipe pager is not refilled. showSwipePagerOnly fills it when it is shown.
        if (swipePager != null && swipePager.getVisibility() == VISIBLE) {
            swipePager.setItems(CrewRepository.getInstance().getAvailableCrews());
        }
    }

    public void refreshComboCrewInfo() {
        if (comboInfoView != null) {
            comboInfoView.updateView();
            // The combined card is visible only while it has content.
            setVisibleView(comboInfoView, comboInfoView.getContent() != null);
        }
    }

    public void refreshComboLayout() {
        if (comboInfoView != null) {
            // Gives the combined card a measured height before layout, which getComboInfoHeight
            // reads.
            comboInfoView.measureContent();
        }
        requestLayout();
    }

    @Override
    public void onTabSelected(Integer tab) {
        // For example, tab 1 gives MOST_RATED, tab 2 gives FAVOURITE, and tab 0 gives NEAREST. The
        // screen is told in every case.
        if (tab == TAB_MOST_RATED) {
            currentTab = CrewSortOrder.MOST_RATED;
        } else if (tab == TAB_FAVOURITE) {
            currentTab = CrewSortOrder.FAVOURITE;
        } else {
            currentTab = CrewSortOrder.NEAREST;
        }
        if (listener != null) {
            listener.onListTabChanged(currentTab);
        }
    }

    @Override
    public void onScrollEdgesChanged(boolean atTop, boolean atBottom) {
        // Dragging the sheet is left to the lists until they are scrolled to the top.
        if (listener != null) {
            // The sheet can be dragged only while the list is at its top edge.
            listener.setMainContainerDraggingState(atTop);
        }
    }

    @Override
    public void onCrewListEvent() {
        // Marks the list as loaded, which keeps placeholders hidden, and marks an item as selected
        // for isSelectionReady.
        crewListLoaded = true;
        setListItemSelected(true);
        if (listener != null) {
            listener.onCrewSelectionChanged(hasSelectedCrew());
            // The crew picked from the free crews is ordered: the screen goes on to the order's status.
            if (isCrewSelectionMode() && hasSelectedCrew()) {
                listener.onStatusChanged();
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The tabs placeholder is shown and pulses only while the pager is loading.
        setVisibleView(tabsPlaceholder, isLoading);
        if (tabsPlaceholder != null) {
            if (isLoading) {
                tabsPlaceholder.startAnimations();
            } else {
                tabsPlaceholder.stopAnimations();
            }
        }
    }

    @Override
    public void onSelectedItemChanged() {
        if (swipePager != null) {
            // The pager's choice is written to the facade, so getSelectedCrew finds it first from
            // then on.
            OrderFacade.getInstance().setSelectedCrew(swipePager.getSelectedItem());
        }
        if (listener != null) {
            listener.onCrewSelectionChanged(swipePager != null && swipePager.getSelectedItem() != null);
        }
    }

    //endregion

    //region info, status and payments

    public TextView getTextInfoView() {
        return textInfoView;
    }

    public void showMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        // A null or empty message hides the view. The text is still set whenever the view exists.
        setVisibleView(messageView, message != null && !message.isEmpty());
    }

    public void showOpenListMessage() {
        showMessage(getContext().getString(R.string.order_content_open_list_msg));
    }

    public void showProgress(boolean show) {
        setVisibleView(progressView, show);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // setLoading and setUpdating drive the same progress bar, so whichever is called last
        // decides whether it shows.
        showProgress(loading);
    }

    public void setAgreementLoading(boolean loading) {
        setVisibleView(agreementProgress, loading);
    }

    public void setEnableGpsBlock(boolean enabled) {
        setVisibleView(gpsBlock, enabled);
    }

    public void showPrepaidBadge() {
        setVisibleView(prepaidBadge, true);
    }

    public void hidePrepaidBadge() {
        setVisibleView(prepaidBadge, false);
    }

    /** The payment choices changed: the cost is worked out again once they are applied. */
    public void refreshPayments() {
        // The flag is consumed by a done finishCurrentEdit, or cleared by applyPaymentsRefresh or
        // dropPaymentChangeFlags.
        paymentsChanged = true;
        refreshOrderInfo();
    }

    public void applyPaymentsRefresh() {
        paymentsChanged = false;
        if (listener != null) {
            listener.updatePreliminaryCost();
        }
        refreshOrderInfo();
    }

    public void dropPaymentChangeFlags() {
        paymentsChanged = false;
    }

    /** The assigned crew's card, with the time ticking for it. */
    public void showStatus() {
        hidePlaceholders();
        hideCrewPager();
        setVisibleView(swipePager, false);
        // showSelectedCrew shows the card only when a crew is found. The screen starts ticking in
        // either case.
        showSelectedCrew();
        if (listener != null) {
            listener.onStartTicking();
        }
    }

    public void onOrderRestored() {
        // The state is set before the info is refreshed, so the text is built for a created order.
        setOrderState(ListOrderState.UPDATING_CREATED_ORDER_STATE);
        refreshOrderAndRequirements();
    }

    public void refreshOrderInfo() {
        // Before inflation there is no text view to fill.
        if (textInfoView == null) {
            return;
        }
        int text;
        if (listOrderState == ListOrderState.UPDATING_CREATED_ORDER_STATE) {
            text = hasSelectedCrew() ? R.string.order_content_crew_assigned : R.string.order_content_order_state;
            // A created order takes its text from createdOrderText and returns here.
            textInfoView.setText(createdOrderText(text));
            return;
        } else if (listOrderState == ListOrderState.ORDER_AUTO_SEARCH || (listener != null && listener.isSearching()
                && listOrderState != ListOrderState.SELECTING_AVAILABLE_CREW)) {
            text = R.string.order_content_auto_search;
        } else {
            text = R.string.order_content_select_crew;
        }
        textInfoView.setText(text);
    }

    /** The created order's state in words; while its crew drives to the client, with the time it needs. */
    private String createdOrderText(int fallback) {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        CrewInfo crew = getSelectedCrew();
        // With no created order the state counts as "new", which gives the auto-search text. A
        // null state becomes "", which falls to the default.
        String state = order != null ? order.getState() : "new";
        switch (state == null ? "" : state) {
            case "new":
                return getContext().getString(R.string.order_content_auto_search);
            case "crew_assigned":
            case "moving_to_source_address":
                // The arrival time is shown only if the crew has some positive hours or minutes.
                // Otherwise the fallback is shown, which here is the crew-assigned text when a
                // crew is selected.
                return crew != null && (crew.getSourceTimeHours() > 0 || crew.getSourceMinutes() > 0)
                        ? getContext().getString(R.string.order_content_crew_arrives,
                        new app.crew.CrewListAdapter.CrewInfoBinder(null, getContext()).formatArrivalTime(crew))
                        : getContext().getString(fallback);
            case "crew_at_place":
                return getContext().getString(R.string.order_content_crew_at_place);
            case "client_inside":
                return getContext().getString(R.string.order_content_client_inside);
            case "calc_completed":
            case "finished":
                return getContext().getString(R.string.sp_transport_state_finish);
            case "aborted":
                return getContext().getString(R.string.order_history_item_canceled_label);
            default:
                return getContext().getString(fallback);
        }
    }

    public void updateOrderStateView() {
        refreshOrderInfo();
        applyPlaceholder();
    }

    public void refreshOrderAndRequirements() {
        refreshOrderInfo();
        refresh();
    }

    public void update() {
        updateView();
    }

    @Override
    protected void updateView() {
        // Before inflation there is nothing to update.
        if (textInfoView == null) {
            return;
        }
        refreshOrderInfo();
        applyPlaceholder();
        refreshComboCrewInfo();
        // In selection mode the crew list is shown again on each update whenever crews exist.
        if (listOrderState == ListOrderState.SELECTING_AVAILABLE_CREW && isCrewListAvailable()) {
            showCrewList();
        }
    }

    //endregion

    //region heights

    public int getInfoTextHeight() {
        return measuredHeightOf(textInfoView);
    }

    public int getComboInfoHeight() {
        return measuredHeightOf(comboInfoView);
    }

    /** The height of the list item part: the crew lists when shown, else the crew's card. */
    public int getItemHeight() {
        // While the crew pager is visible, its own item height is used instead of the card's.
        if (crewPager != null && crewPager.getVisibility() == VISIBLE) {
            return crewPager.getItemHeight();
        }
        return measuredHeightOf(crewInfoView);
    }

    public int getItemHeightForSelection() {
        // For example, a 60 px info line above a 300 px swipe pager gives 360.
        return getInfoTextHeight() + measuredHeightOf(swipePager);
    }

    public int getItemHeightForState() {
        return getInfoTextHeight() + measuredHeightOf(crewInfoView);
    }

    /** Measured once per animation run; resetItemHeightCache starts a new run. */
    public int getItemHeightForAnimation() {
        // A result of 0 or less is not cached, so it is measured again on the next call. For
        // example, a first result of 320 is returned on every later call until
        // resetItemHeightCache.
        if (cachedItemHeight <= 0) {
            cachedItemHeight = getItemHeightForState();
        }
        return cachedItemHeight;
    }

    public void resetItemHeightCache() {
        cachedItemHeight = 0;
    }

    /** The block that fades during the sheet's animations. */
    public View getViewToAlphaAnimation() {
        // The crew pager is checked first, then the swipe pager. When neither is visible, the
        // whole content fades.
        if (crewPager != null && crewPager.getVisibility() == VISIBLE) {
            return crewPager;
        }
        if (swipePager != null && swipePager.getVisibility() == VISIBLE) {
            return swipePager;
        }
        return this;
    }

    /** The sheet has rounded bottom corners unless it fills the screen. */
    public boolean hasBottomCorner() {
        return animatingState != AnimatingContainerState.MAXIMIZED;
    }

    private int measuredHeightOf(@Nullable View view) {
        // Only GONE counts as zero height. An INVISIBLE view still adds its height.
        if (view == null || view.getVisibility() == GONE) {
            return 0;
        }
        // A view that has not been measured yet is measured at this view's width, or the display
        // width before layout, with unbounded height. The view keeps that result for later calls.
        if (view.getMeasuredHeight() == 0) {
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return view.getMeasuredHeight();
    }

    //endregion

    private void applyPlaceholder() {
        // Every placeholder is hidden first, so a previous one never stays on screen next to the
        // new one.
        hidePlaceholders();
        // No type, a selected crew or a loaded list leaves every placeholder hidden.
        if (placeHolderType == null || hasSelectedCrew() || crewListLoaded) {
            return;
        }
        switch (placeHolderType) {
            case ORDER_STATE:
                setVisibleView(orderStatePlaceholder, true);
                // Only this placeholder needs an explicit start. The two-line one pulses by itself
                // while attached.
                if (orderStatePlaceholder != null) {
                    orderStatePlaceholder.startAnimation();
                }
                break;
            case PRE_ORDER:
                setVisibleView(preOrderPlaceholder, true);
                break;
            default:
                setVisibleView(autoSearchPlaceholder, true);
        }
    }

    private void hidePlaceholders() {
        setVisibleView(autoSearchPlaceholder, false);
        setVisibleView(preOrderPlaceholder, false);
        if (orderStatePlaceholder != null) {
            // The pulse is stopped before the view is hidden.
            orderStatePlaceholder.stopAnimation();
        }
        setVisibleView(orderStatePlaceholder, false);
    }

    /**
     * Does nothing for a null view, so the callers can run before inflation.
     */
    private static void setVisibleView(@Nullable View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onRelease() {
        // The listener and handler are dropped first, so no later event reaches the screen. Each
        // inflated child view is then released in turn.
        listener = null;
        imagesClickHandler = null;
        if (crewPager != null) {
            crewPager.release();
        }
        if (swipePager != null) {
            swipePager.release();
        }
        if (crewInfoView != null) {
            crewInfoView.release();
        }
        if (comboInfoView != null) {
            comboInfoView.release();
        }
    }
}
