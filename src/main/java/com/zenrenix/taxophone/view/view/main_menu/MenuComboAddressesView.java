/*
 * A two-row address picker: one row shows the departure, the other the destination or a stop, and
 * displayType decides which row holds the AddressEditView input. The CompoundSimpleTextView shows
 * the other row. Text typed in the input goes through debounced RxJava chains into FeatureFlags
 * searches, and the results fill a RecyclerView; with no query, saved and history addresses fill
 * it instead. A tapped item may start a house search for a street, re-run the search with its
 * place id, wait for an entrance search around it, or be written into the order at once.
 * commitPendingAddress then settles what the field holds and tells the host. Writes go to the
 * OrderFacade's uncreated order in USUAL mode, or to the UpdatedOrder or JaldaToOrder2 set by the
 * host in ORDER_EDIT mode. The processors and subscriptions last from attach to detach, and detach
 * clears the search state.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AddressesAdapter;

import app.analytics.Analytics;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.AddressDelimiters;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewSwapAnimator;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.favorite.model.DisplayingAddress;
import app.favorite.model.RoutePointFocus;

import app.geo.FeatureFlags;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import app.order.OrderFacade;

import io.reactivex.rxjava3.processors.PublishProcessor;

import app.prefs.AppPreferences;

import io.reactivex.rxjava3.core.Single;

import settings.AddressInputSettings;

import app.melmeza.JaldaToOrderManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MenuComboAddressesView extends OverScrollBaseView {
    /**
     * Drawables shared by every instance of this view. The matching get…Drawable method builds
     * each one on first use, and clearDrawableCache drops them all together.
     */
    private static Drawable swapDrawable;
    private static Drawable favoriteDrawable;
    private static Drawable favoriteWhiteDrawable;
    private static Drawable searchOnMapDrawable;
    private static Drawable gpsDrawable;
    /**
     * Time in milliseconds of the last submit that isClickAllowed let through. It starts at 0, so
     * the first submit passes.
     */
    private long lastClickTime;
    /**
     * Cleared by onSearchEmpty as a request is sent. It is set again when results, an error or the
     * saved list are shown. While it is false, commitPendingAddress only resets its state and
     * returns false, so a submit during a running search writes nothing.
     */
    private boolean dataReady;
    /**
     * House-only query that searchAddressText builds from pendingStreet. It is dropped, together
     * with houseSearchAllowed, once the typed text no longer contains its original street name.
     */
    private AddressForOnlyHousesSearch houseSearch;
    /**
     * Street tapped in the list whose houses the next text search asks for. onSuggestionClicked
     * sets it, and the result and error handlers clear it.
     */
    private SuggestedAddress pendingStreet;
    private boolean houseSearchAllowed;
    /**
     * The addresses behind the list rows, index for index, so that a tapped position maps back to
     * an address. Every exit of commitPendingAddress sets it to null. A non-null empty list lets
     * commitPendingAddress take the field's free text.
     */
    private ArrayList<SuggestedAddress> currentSuggestions;
    /**
     * True from a list tap until the next commit. While it is set, commitPendingAddress neither
     * removes nor restores the destination.
     */
    private boolean selectionPending;
    /**
     * Full height supplied by the host. adjustForKeyboard subtracts the visible window height from
     * it.
     */
    private int screenHeight;
    private UpdatedOrder updatedOrder;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * In single-address USUAL mode, this flag makes a departure commit end with showSavedAddresses
     * instead of onSubmit.
     */
    private boolean returnToTrack;
    /**
     * Place id of the last tapped item, passed to searchAddress. While geocoding is available,
     * each tap toggles it. showSuggestions, showSearchResults and onSearchError clear it.
     */
    private String placeId;
    /**
     * Created on attach and nulled on detach. When a place id is set, onSuggestionClicked pushes
     * the field's title here to re-run the text search with it.
     */
    private PublishProcessor<String> departureSearch;
    /**
     * Created on attach and nulled on detach. It receives the tmAddress of a suggestion that waits
     * for its entrance search.
     */
    private PublishProcessor<String> arrivalSearch;
    /**
     * Suggestion kept while its entrance points are searched. showSearchResults applies it if that
     * search yields nothing, and commitPendingAddress writes it if it has coordinates.
     */
    private SuggestedAddress selectedSuggestion;
    /**
     * Query of the last entrance search. It is handed to listener.onAddressSelected.
     */
    private String lastSearchText;
    private JaldaToOrder2 specialOrder;
    private FrameLayout departureContainer;
    /**
     * When set, an empty departure drops the first route address instead of being stored. Every
     * exit of commitPendingAddress clears it.
     */
    private boolean removeFirstAddress;
    private FrameLayout arrivalContainer;
    private ImageButton swapButton;
    /**
     * Trimmed text of the last query. While it and suggestedAddresses are both non-empty,
     * refreshView re-shows the suggestions instead of rebuilding the rows.
     */
    private String searchText;
    private ImageButton addButton;
    private ImageView favoriteButton;
    /**
     * CompoundSimpleTextView for the row not being edited. Tapping it flips displayType through
     * swapDisplayType.
     */
    private AddressPresentationView departurePresentation;
    /**
     * Set by a list tap and never cleared in this class. Once it is true, commitPendingAddress no
     * longer empties the departure or removes the destination just because the field is empty.
     */
    private boolean suggestionPicked;
    /**
     * AddressEditView whose content, submit and clear streams drive the searches. updateContainers
     * moves it into the row being edited. Several methods cast it to AddressEditView without a
     * check.
     */
    private AddressPresentationView arrivalPresentation;
    private ViewSwapAnimator transitionHelper;
    /**
     * Saved and history rows from the last load, already wrapped for display. buildSavedAndHistory
     * writes them on the io thread.
     */
    private List<DisplayingAddress> savedAddresses;
    private List<DisplayingAddress> historyAddresses;
    /**
     * Copy of the last typed-search results, reused by refreshView. It is created on attach and
     * nulled on detach.
     */
    private ArrayList<DisplayingAddress> suggestedAddresses;
    private RecyclerView addressRecycler;
    private AddressesAdapter addressAdapter;
    private TextView nothingFoundText;
    private ImageView departureSearchOnMapButton;
    private ImageView arrivalSearchOnMapButton;
    private ImageView gpsIcon;
    private TextView gpsTitle;
    private TextView gpsSubtitle;
    private View gpsClickable;
    private View gpsDelimiter;
    /**
     * Host callbacks. Each call is guarded by a null check or follows the guard at the top of
     * commitPendingAddress.
     */
    private ComboAddressesListener listener;
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * Holds the subscriptions made on attach. Detach calls clear rather than dispose, so the same
     * container can take new subscriptions on the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Before an edit starts, this callback hides the keyboard, stops the input's loading indicator
     * and re-enables the GPS block. It does nothing while no listener is set.
     */
    private final AddressEditView.EditCallback editCallback = new AddressEditView.EditCallback() {
        @Override
        public void onBeforeEdit() {
            if (listener != null) {
                listener.hideKeyboard();
                ((AddressEditView) arrivalPresentation).setLoading(false);
                setEnableGpsBlock(true);
            }
        }
    };
    /**
     * Last bottom margin given to the list. Starting at -1 makes the first layout pass always
     * apply a margin, since any real margin is at least 0.
     */
    private int keyboardMargin = -1;
    /**
     * When false, commitPendingAddress still writes a waiting suggestion but sends neither
     * showSavedAddresses nor onSubmit.
     */
    private boolean canSendFinishEvent = true;
    /**
     * Lets commitPendingAddress restore typed departure text. Attach sets it; a list tap or a swap
     * of an existing route clears it.
     */
    private boolean autoFillAllowed = true;
    /**
     * While true, emptying the field clears a required destination on commit. While false,
     * setDestinationFromAddress skips an empty destination when one is required and empty
     * addresses are not allowed. A list tap sets it false, and detach sets it true again.
     */
    private boolean destinationAutoClear = true;
    /**
     * Cleared after applySelectedAddress writes a destination, so later writes made while in
     * ARRIVAL are skipped. Attach, setNeedToSetDest, or an order change with no destinations sets
     * it again.
     */
    private boolean needToSetDestination = true;
    /**
     * Both constructors run init, so a view made in code and one inflated from XML are wired
     * alike.
     */
    public MenuComboAddressesView(Context context) {
        super(context);

        init();
    }

    public MenuComboAddressesView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Stores every found entrance in the OrderFacade, even when no suggestions are built.
     * Suggestions tied to selectedSuggestion are built only under the checks searchAroundSelected
     * also makes. Otherwise the list is empty, and if a suggestion is waiting, showSearchResults
     * applies it.
     */
    private ArrayList<SuggestedAddress> toEntranceSuggestions(List<EntrancePoint> points) {
        OrderFacade.getInstance().setEntrancePoints(points);

        if (selectedSuggestion != null
                && selectedSuggestion.withCoordinates()
                && arrivalSearch != null
                && FeatureFlags.getInstance().isZenreNixProvider()) {
            ArrayList<SuggestedAddress> entranceList = new ArrayList<>();
            for (EntrancePoint ep : points) {
                entranceList.add(new SuggestedAddress(ep, selectedSuggestion));
            }
            return entranceList;
        }

        return new ArrayList<>();
    }

    /**
     * Posted 1500 ms after each attach.
     */
    private static void resetFlagE() {
        FeatureFlags.getInstance().setFlagE(false);
    }

    /**
     * Both ARRIVAL and STOP map to RoutePointFocus.ARRIVAL.
     */
    private RoutePointFocus getRoutePointFocus() {
        return displayType == DisplayType.DEPARTURE
                ? RoutePointFocus.DEPARTURE
                : RoutePointFocus.ARRIVAL;
    }

    /**
     * Posted 500 ms after attach, so a view that is visible by then goes through onShown.
     */
    private void refreshIfVisible() {
        if (getVisibility() == View.VISIBLE)
            onShown();
    }

    /**
     * Wraps each non-null entry in a DisplayingAddress. Null or empty input gives a new empty list
     * rather than null.
     */
    private List<DisplayingAddress> toHistoryItems(List<HistoryAddress> list) {
        List<DisplayingAddress> result = new ArrayList<>();
        if (list == null || list.isEmpty())
            return result;

        for (HistoryAddress address : list) {
            if (address != null)
                result.add(new DisplayingAddress(address));
        }

        return result;
    }

    /**
     * A failed entrance search yields no points. toEntranceSuggestions then returns an empty list,
     * and showSearchResults applies the waiting suggestion, if any.
     */
    private static List<EntrancePoint> emptyOnSearchError(Throwable error) {
        return new ArrayList<>();
    }

    /**
     * Used when a tap arrives while currentSuggestions is empty: the adapter rows are turned back
     * into suggestions, in the same order, with null items skipped.
     */
    private List<SuggestedAddress> toSuggestedAddresses(List<DisplayingAddress> list) {
        List<SuggestedAddress> result = new ArrayList<>();
        if (list == null || list.isEmpty())
            return result;

        for (DisplayingAddress item : list) {
            if (item != null)
                result.add(new SuggestedAddress(item));
        }

        return result;
    }

    /**
     * A failed house search becomes an empty list, which the result handler shows as the
     * nothing-found text.
     */
    private static ArrayList<SuggestedAddress> emptyOnHouseError(Throwable error) {
        return new ArrayList<>();
    }

    private void removeLayoutListener() {
        if (layoutListener != null)
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Same for a failed plain text search.
     */
    private static ArrayList<SuggestedAddress> emptyOnAddressError(Throwable error) {
        return new ArrayList<>();
    }

    private void setAddButtonEnabled(boolean value) {
        setButtonEnabled(addButton, value);
    }

    /**
     * Reports the list's raw scroll state. It returns early when detached or hidden, since the
     * delayed call can land after either.
     */
    private void updateScrollButtons() {
        if (!isAttachedToWindow() || !isShown())
            return;

        boolean canScrollDown = addressRecycler.canScrollVertically(1);
        boolean canScrollUp = addressRecycler.canScrollVertically(-1);

        if (listener != null)
            listener.onScrollChanged(canScrollDown, canScrollUp);
    }

    /**
     * A disabled button also stops taking clicks and focus, and fades to 45% opacity.
     */
    private void setButtonEnabled(ImageButton button, boolean value) {
        if (button != null) {
            button.setEnabled(value);
            button.setClickable(value);
            button.setFocusable(value);
            button.setAlpha(value ? 1 : 0.45f);
        }
    }

    /**
     * Handed to the swap animator. Both rows flip their address type and reload from the order
     * without redrawing, then redraw, and the arrival row reports its change. displayType flips
     * between DEPARTURE and ARRIVAL, and the saved-address focus follows; STOP is left unchanged.
     * refreshView then places the views anew.
     */
    private void swapAddresses() {
        if (departurePresentation != null)
            departurePresentation.toggleAddressType();
        if (arrivalPresentation != null)
            arrivalPresentation.toggleAddressType();

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (departurePresentation != null)
            departurePresentation.refreshView();
        if (arrivalPresentation != null) {
            arrivalPresentation.refreshView();
            arrivalPresentation.onAddressChanged();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.DEPARTURE);
                break;
        }

        refreshView();
    }

    private void setSwapEnabled(boolean value) {
        setButtonEnabled(swapButton, value);
    }

    /**
     * Used for an active JaldaToOrderManager: only the departure row stays.
     */
    private void hideAddressButtons() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * findViews must fill the fields first, because the click listeners, the adapter and the
     * scroll listener all use them.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setClickListeners();

        transitionHelper = new ViewSwapAnimator();

        setupRecycler();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupFavoriteClick();
    }

    /**
     * Posted 500 ms after refreshView re-shows suggestions, so both rows redraw.
     */
    private void refreshSuggestions() {
        departurePresentation.updateDisplay();
        arrivalPresentation.invalidate();
    }

    /**
     * The click lambda keeps the FeatureFlags and OrderFacade instances read here. Over-scroll
     * shows from API 31 on (SDK_INT above 30) and never below.
     */
    private void setupRecycler() {
        FeatureFlags flags = FeatureFlags.getInstance();
        OrderFacade orders = OrderFacade.getInstance();

        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new AddressesAdapter();
        addressRecycler.setAdapter(addressAdapter);

        if (Build.VERSION.SDK_INT > 30)
            addressRecycler.setOverScrollMode(OVER_SCROLL_ALWAYS);
        else
            addressRecycler.setOverScrollMode(OVER_SCROLL_NEVER);

        addressAdapter.setOnItemClickListener(position -> onSuggestionClicked(flags, orders, position));
    }

    /**
     * Posted 500 ms after a full refreshView rebuild.
     */
    private void refreshAfterDelay() {
        departurePresentation.updateDisplay();
        arrivalPresentation.invalidate();
    }

    /**
     * A query passes once its trimmed length reaches FeatureFlags.getRegionId(). With 3 there,
     * "ab" is dropped and "abc" is searched. meetsMinLength and isQueryLongEnough apply the same
     * rule for the other two chains.
     */
    private static boolean isSearchable(String query) {
        return query.length() >= FeatureFlags.getInstance().getRegionId();
    }

    /**
     * Both rows are built here in code, a CompoundSimpleTextView and an AddressEditView, and both
     * start non-interactive. updateContainers places them later. Each icon loader goes to
     * runInBackground and sets its drawable through runOnUiThread.
     */
    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);

        arrivalContainer = findViewById(R.id.arrival_address_container);

        swapButton = findViewById(R.id.addresses_swap_icon);
        runInBackground(this::loadSwapIcon);

        favoriteButton = findViewById(R.id.add_favorite_address_btn);

        addButton = findViewById(R.id.addresses_add_icon);
        runInBackground(this::loadAddIcon);

        CompoundSimpleTextView departureView = new CompoundSimpleTextView(getContext());
        departurePresentation = departureView;
        departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        departurePresentation.setInteractable(false);

        AddressEditView arrivalView = new AddressEditView(getContext());
        arrivalPresentation = arrivalView;
        arrivalView.setListener(editCallback);
        arrivalPresentation.setInteractable(false);

        addressRecycler = findViewById(R.id.address_recycler);

        nothingFoundText = findViewById(R.id.suggested_nothing_found);
        nothingFoundText.setText(R.string.suggested_nothing_found_msg);
        nothingFoundText.setVisibility(GONE);

        runInBackground(this::loadFavoriteWhiteIcon);

        departureSearchOnMapButton = findViewById(R.id.departure_search_on_map_btn);
        arrivalSearchOnMapButton = findViewById(R.id.arrival_search_on_map_btn);
        runInBackground(this::loadSearchOnMapIcon);

        gpsIcon = findViewById(R.id.search_by_gps_icon);
        gpsTitle = findViewById(R.id.search_by_gps_title);
        gpsSubtitle = findViewById(R.id.search_by_gps_subtitle);
        gpsClickable = findViewById(R.id.search_by_gps_clickable);
        gpsDelimiter = findViewById(R.id.search_by_gps_delimiter);
        runInBackground(this::loadGpsIcon);

        gpsTitle.setText(R.string.search_by_gps_title);
        gpsSubtitle.setText(R.string.search_by_gps_subtitle);
    }

    /**
     * History and saved addresses are requested together. The zip function runs on the io thread
     * and stores both lists in the fields, the saved ones filtered by the current city. Its empty
     * return only signals completion. On the main thread, refreshView runs if updateUI is set, and
     * detach drops the subscription.
     */
    private void loadSavedAddresses(boolean updateUI) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        Disposable disposable = Single.zip(
                provider.getHistoryAddresses(),
                provider.getSavedAddresses(),
                (hist, saved) -> buildSavedAndHistory(provider, hist, saved)
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onSavedAddressesLoaded(updateUI, result),
                        ErrorLogger.getInstance()::log
                );

        disposables.add(disposable);
    }

    /**
     * True only while the input is an AddressEditView that the user has edited. resetEditedFlag
     * clears this on attach and on reset.
     */
    private boolean isHouseEditing() {
        if (arrivalPresentation instanceof AddressEditView)
            return ((AddressEditView) arrivalPresentation).isEditedByUser();
        return false;
    }

    private boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    /**
     * Runs when the input emits a clear. The address of the current row is removed from the order
     * in use, and the saved and history list comes back.
     */
    private void onSuggestedAddressClick(SuggestedAddress address) {
        placeId = null;
        nothingFoundText.setVisibility(GONE);
        boolean multiOrder = OrderFacade.getInstance().isMultiOrder();
        // Returns with placeId already cleared but the order untouched.
        if (OrderFacade.getInstance().isDestinationRequired() && !multiOrder) {
            return;
        }

        // In USUAL mode only a destination is cleared here; a departure stays in the order.
        if (workMode == WorkMode.USUAL) {
            FeatureFlags.getInstance().setCountryCode(null);
            if (displayType == DisplayType.ARRIVAL) {
                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setDestinationAddress(null);
                    OrderFacade.getInstance().notifyOrderChanged();

                    // With the destination gone, swap and add stay disabled until a new
                    // destination is chosen.
                    setSwapEnabled(false);
                    setAddButtonEnabled(false);
                }
            }
        } else if (workMode == WorkMode.ORDER_EDIT) {
            // In ORDER_EDIT mode updatedOrder is tried first, then specialOrder. A negative
            // selected arrival index leaves the destinations unchanged.
            if (updatedOrder != null) {
                if (displayType == DisplayType.DEPARTURE) {
                    updatedOrder.setDepartureAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int arrivalIndex = updatedOrder.getSelectedArrivalIndex();
                    if (arrivalIndex >= 0)
                        updatedOrder.setDestinationAddressAtIndex(null, arrivalIndex);
                }
            } else if (specialOrder != null) {
                if (displayType == DisplayType.DEPARTURE) {
                    specialOrder.setDepartureAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int arrivalIndex = specialOrder.getSelectedArrivalIndex();
                    if (arrivalIndex >= 0)
                        specialOrder.setDestinationAddressAtIndex(null, arrivalIndex);
                }
            }
        }

        // Emptying this makes the next tap map positions from the adapter rows, which
        // updateAddressList refills with saved and history entries.
        if (currentSuggestions != null)
            currentSuggestions.clear();

        updateAddressList();
    }

    /**
     * Throttles submits: a submit within 1000 ms of the last accepted one is dropped and does not
     * move the window. With the last accepted at 4500 ms, one at 5000 is dropped (500 ms) and one
     * at 5600 passes (1100 ms). The address itself is not inspected.
     */
    private boolean isClickAllowed(SuggestedAddress address) {
        long currentClickTime = new Date().getTime();

        if (currentClickTime - lastClickTime > 1000L) {
            lastClickTime = currentClickTime;
            return true;
        }

        return false;
    }

    /**
     * Error handler of the departure and entrance chains. It marks data ready so commits work
     * again, stops the spinner, logs, and clears the pending street and place id. The chain has
     * ended by now, so it searches nothing more until the next attach subscribes again.
     */
    private void onSearchError(Throwable error) {
        dataReady = true;
        ((AddressEditView) arrivalPresentation).setLoading(false);
        ErrorLogger.getInstance().log(error);
        pendingStreet = null;
        placeId = null;
    }

    /**
     * An address with an empty title is replaced by a SuggestedAddress built from that empty title
     * alone.
     */
    private static SuggestedAddress ensureTitle(SuggestedAddress address) {
        return address.getTitle().isEmpty() ? new SuggestedAddress("") : address;
    }

    /**
     * End of the departureSearch chain. It keeps the results for mapping taps, and shows them, or
     * the nothing-found text when there are none. A null list only marks data ready and leaves
     * pendingStreet and placeId as they are.
     */
    private void showSuggestions(ArrayList<SuggestedAddress> suggestions) {
        dataReady = true;

        if (suggestions == null)
            return;

        currentSuggestions = suggestions;

        ArrayList<DisplayingAddress> suggestedAddresses = new ArrayList<>();
        for (SuggestedAddress address : suggestions) {
            suggestedAddresses.add(new DisplayingAddress(address));
        }

        addressAdapter.setItems(suggestedAddresses);
        addressAdapter.notifyDataSetChanged();

        if (suggestedAddresses.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            addressRecycler.setVisibility(GONE);
        } else {
            addressRecycler.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        pendingStreet = null;
        placeId = null;
    }

    /**
     * Handles the input's own submit: DEPARTURE and ARRIVAL write the address, STOP writes
     * nothing. commitPendingAddress then settles the result and tells the host.
     */
    private void submitAddress(SuggestedAddress address) {
        switch (displayType) {
            case DEPARTURE: {
                setDepartureFromAddress(address);

                break;
            }
            case ARRIVAL: {
                AddressBeforeCreating destinationAddress = new AddressBeforeCreating(address, "search");
                setDestinationFromAddress(destinationAddress);

                break;
            }
        }

        commitPendingAddress();
    }

    // Removes the already chosen street from the results when all of them belong to its house search.
    private void filterSuggestions(ArrayList<SuggestedAddress> results) {
        // The first loop returns, leaving the list unchanged, if any result lacks a type, if house
        // search is off, or if a non-house result has a title other than the pending street's.
        // With pending street "Main St" and results [house "Main St 1", street "Main St"], both
        // pass and "Main St" is removed. With pendingStreet null, nothing is removed; an empty
        // list stays empty.
        if (results == null || FeatureFlags.getInstance().isDuplicateFilterDisabled())
            return;

        for (SuggestedAddress suggestedAddress : results) {
            boolean belongsToHouseSearch = suggestedAddress.getAddressType() != null
                    && houseSearchAllowed
                    && (suggestedAddress.getAddressType().equals(SuggestedAddress.AddressKind.HOUSE)
                            || pendingStreet == null
                            || suggestedAddress.getTitle().equals(pendingStreet.getTitle()));
            if (!belongsToHouseSearch)
                return;
        }

        SuggestedAddress replace = null;

        // Keeps the last result whose title matches; remove then takes out the first element equal
        // to it.
        for (SuggestedAddress suggestedAddress : results) {
            if (pendingStreet != null && suggestedAddress.getTitle().equals(pendingStreet.getTitle())) {
                replace = suggestedAddress;
            }
        }

        if (replace != null) {
            results.remove(replace);
        }
    }

    private static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * End of the entrance chain. No entrances while a suggestion waits means the suggestion itself
     * is applied and the list stays as it was. Otherwise the entrances are shown like other
     * results.
     */
    private void showSearchResults(ArrayList<SuggestedAddress> addresses) {
        dataReady = true;

        if (CollectionUtils.isEmpty(addresses) && selectedSuggestion != null) {
            applySelectedAddress(selectedSuggestion);
            return;
        }

        currentSuggestions = addresses;

        ArrayList<DisplayingAddress> suggestedAddresses = new ArrayList<>();
        for (SuggestedAddress address : addresses) {
            suggestedAddresses.add(new DisplayingAddress(address));
        }

        addressAdapter.setItems(suggestedAddresses);
        addressAdapter.notifyDataSetChanged();

        if (suggestedAddresses.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            addressRecycler.setVisibility(GONE);
        } else {
            addressRecycler.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        pendingStreet = null;
        placeId = null;
    }

    private void onSwapClick(View v) {
        swapFirstAndLast();
    }

    /**
     * Writes a tapped or waiting suggestion into the order in use, then commits.
     * selectedSuggestion is cleared first, so commitPendingAddress does not write it a second
     * time.
     */
    private void applySelectedAddress(SuggestedAddress address) {
        OrderFacade facade = OrderFacade.getInstance();
        selectedSuggestion = null;
        AddressBeforeCreating creating = new AddressBeforeCreating(address, "search");
        switch (displayType) {
            case DEPARTURE: {
                // In ORDER_EDIT mode the departure goes to updatedOrder, or else to specialOrder,
                // and the host hears onAddressUpdated. In USUAL mode the facade is told of the
                // change together with the old departure before the new one is stored, and the
                // entrance flags are recomputed.
                if (workMode == WorkMode.ORDER_EDIT) {
                    if (updatedOrder != null) {
                        updatedOrder.setDepAddress(creating);

                        if (listener != null)
                            listener.onAddressUpdated();
                    } else if (specialOrder != null) {
                        specialOrder.setDepAddress(creating);

                        if (listener != null)
                            listener.onAddressUpdated();
                    }
                } else {
                    UncreatedOrder uncreatedOrder = facade.getUncreatedOrder();
                    if (uncreatedOrder != null) {
                        facade.onDepartureChanged(creating, facade.getDepartureAddress());
                        uncreatedOrder.setDepartureAddress(creating);
                        facade.setUncreatedOrder(uncreatedOrder);
                        updateEntrancePoints(creating);
                        // onAddressSelected is sent only while the view is attached and shown.
                        if (listener != null && isAttachedToWindow() && isShown())
                            listener.onAddressSelected(lastSearchText);
                    }
                    if (listener != null)
                        listener.onAddressUpdated();
                }

                arrivalPresentation.setSelectedAddress(address);
                arrivalPresentation.refreshView();

                setAddButtonEnabled(true);

                if (listener != null) {
                    // The host gets city info looked up from the new departure, when one is found.
                    CityInfo cityInfo = AppPreferences.getInstance().findCityInfo(creating, true);
                    if (cityInfo != null)
                        listener.setCityInfo(cityInfo);
                }

                break;
            }
            // For ARRIVAL and STOP the destination is written, and needToSetDestination is then
            // cleared, so later writes made while in ARRIVAL are skipped until it is set again.
            case ARRIVAL:
            case STOP: {
                setDestinationFromAddress(creating);
                needToSetDestination = false;

                arrivalPresentation.setSelectedAddress(address);
                arrivalPresentation.refreshView();

                if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                    listener.onAddressUpdated();
                }

                setAddButtonEnabled(true);

                break;
            }
        }

        if (creating.isFavorite()) {
            Analytics.getInstance().logAppOpen();
        }

        // The event name depends on whether the address has a non-empty name:
        // on_favorite_address_select if so, on_suggested_address_select otherwise.
        if (creating.getName() != null && !creating.getName().isEmpty()) {
            Analytics.getInstance().logEventWithParams("on_favorite_address_select", new Bundle());
        } else {
            Analytics.getInstance().logEventWithParams("on_suggested_address_select", new Bundle());
        }

        commitPendingAddress();

        creating.setCity(address.getSubtitle());
    }

    /**
     * Takes input focus off the field, hides the keyboard, tells the host editing ended and logs
     * the click. No address changes.
     */
    private void onFavoriteClick(View v) {
        clearInputFocus(arrivalPresentation);

        if (listener != null) {
            listener.hideKeyboard();
            listener.onEditingFinished();
        }

        logFavoriteClick();
    }

    /**
     * Runs on the main thread just before each debounced request. It hides the nothing-found text,
     * disables add, and marks data not ready, so commits wait for the answer. It also calls
     * setEnabled(false) on FeatureFlags.
     */
    private void onSearchEmpty(String text) {
        nothingFoundText.setVisibility(GONE);
        setAddButtonEnabled(false);
        dataReady = false;
        FeatureFlags.getInstance().setEnabled(false);
    }

    /**
     * Switches to STOP for a new stop and rebuilds the rows. It records the destination count with
     * setRetryCount, then empties the input row for typing.
     */
    private void onAddClick(View v) {
        if (listener != null)
            listener.hideKeyboard();

        setDisplayType(DisplayType.STOP);
        refreshView();
        updateDestinationCount();

        arrivalPresentation.clearAddress();
        arrivalPresentation.refreshView();
    }

    /**
     * Returns an empty result at once unless a suggestion with coordinates waits, arrivalSearch
     * exists and the ZenreNix provider is active. Otherwise it searches the query around that
     * suggestion's coordinates on the io thread. Errors become an empty list.
     */
    private Single<List<EntrancePoint>> searchAroundSelected(String query) {
        FeatureFlags flags = FeatureFlags.getInstance();

        if (selectedSuggestion == null
                || !selectedSuggestion.withCoordinates()
                || arrivalSearch == null
                || !flags.isZenreNixProvider()) {
            return Single.just(new ArrayList<>());
        }

        // A query that no longer contains the house search's street name also ends the house
        // search here.
        if (houseSearch != null && !query.contains(houseSearch.getOriginalStreetName())) {
            houseSearchAllowed = false;
            houseSearch = null;
        }

        lastSearchText = query;

        return flags.searchByCoordinates(
                query,
                selectedSuggestion.getLatitude(),
                selectedSuggestion.getLongitude()
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(MenuComboAddressesView::emptyOnSearchError);
    }

    /**
     * Both map buttons act alike: hide the keyboard, tell the host whether a stop is being edited,
     * and ask it to refresh addresses.
     */
    private void onDepartureSearchClick(View v) {
        if (listener != null) {
            listener.hideKeyboard();
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
            listener.refreshAddresses();
        }
    }

    /**
     * Builds the request for the two text chains. With a pending street and house search allowed,
     * it sends a house-only search for that street's city and any house name in the text.
     * Otherwise it sends a plain search of the normalized text. Both pass the route focus and
     * place id, run on io, and turn errors into an empty list.
     */
    private Single<ArrayList<SuggestedAddress>> searchAddressText(String rawQuery) {
        String normalizedQuery = AddressDelimiters.normalize(rawQuery);

        if (houseSearch != null && !normalizedQuery.contains(houseSearch.getOriginalStreetName())) {
            houseSearchAllowed = false;
            houseSearch = null;
        }

        // Once a non-null answer is shown, pendingStreet is null, so later queries use the plain
        // search until another street is tapped.
        boolean pendingStreetExists = pendingStreet != null;
        FeatureFlags flags = FeatureFlags.getInstance();

        if (pendingStreetExists && houseSearchAllowed) {
            // The city comes from the street itself, or is parsed from its subtitle when that
            // field is empty.
            String cityName = pendingStreet.getCity();

            if (TextUtils.isEmpty(cityName))
                cityName = AddressDelimiters.extractCity(pendingStreet.getSubtitle());

            houseSearch = new AddressForOnlyHousesSearch();
            houseSearch.setCityName(cityName);
            houseSearch.setOriginalStreetName(pendingStreet.getTitle());

            String houseName = AddressDelimiters.extractHouseName(normalizedQuery);
            if (houseName != null && !houseName.isEmpty())
                houseSearch.setHouseNameIfHas(houseName);

            // The input row shows the street's subtitle, or only the city when the street has
            // none.
            if (!TextUtils.isEmpty(pendingStreet.getSubtitle()))
                arrivalPresentation.setSubtitle(pendingStreet.getSubtitle());
            else
                arrivalPresentation.setSubtitle(cityName);

            return flags.searchAddress(null, houseSearch, getRoutePointFocus(), getPlaceId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(MenuComboAddressesView::emptyOnHouseError);
        }

        return flags.searchAddress(normalizedQuery, null, getRoutePointFocus(), getPlaceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(MenuComboAddressesView::emptyOnAddressError);
    }

    private void onArrivalSearchClick(View v) {
        if (listener != null) {
            listener.hideKeyboard();
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
            listener.refreshAddresses();
        }
    }

    /**
     * The GPS block reacts only while the departure is being edited.
     */
    private void onGpsClick(View v) {
        if (listener != null && displayType == DisplayType.DEPARTURE)
            listener.onDepartureTapped();
    }

    private void logAddressesSwap() {
        Analytics.getInstance().logEventWithParams("on_addresses_swap", new Bundle());
    }

    private static boolean meetsMinLength(String query) {
        return query.length() >= FeatureFlags.getInstance().getRegionId();
    }

    private void logFavoriteClick() {
        Analytics.getInstance().logEventWithParams("on_favorite_btn_click", new Bundle());
    }

    /**
     * Each chain has its own show-loading and hide-loading steps. All of them toggle the same
     * indicator on the input view.
     */
    private void showLoading(String query) {
        ((AddressEditView) arrivalPresentation).setLoading(true);
    }

    private static ArrayList<SuggestedAddress> emptyOnLocalError(Throwable error) {
        return new ArrayList<>();
    }

    /**
     * Stores the field's typed text as the address of the current row when free text is allowed. A
     * departure needs isTypedAddressAllowed. An arrival needs isTypedAddressAllowed if a
     * destination is required, and isTypedDestinationAllowed otherwise. STOP or an empty field
     * stores nothing.
     */
    private void restoreFromSearchText() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(arrivalPresentation.getAddressTitle()) && AddressInputSettings.isTypedAddressAllowed()) {
                SuggestedAddress restoredDeparture = new SuggestedAddress(arrivalPresentation.getAddressTitle());
                setDepartureFromAddress(restoredDeparture);
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            if (OrderFacade.getInstance().isDestinationRequired() && AddressInputSettings.isTypedAddressAllowed() && !TextUtils.isEmpty(arrivalPresentation.getAddressTitle())) {
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                addressBeforeCreating.setObtainedFrom("search");
                addressBeforeCreating.setTitle(arrivalPresentation.getAddressTitle());

                setDestinationFromAddress(addressBeforeCreating);
            } else if (!OrderFacade.getInstance().isDestinationRequired() && AddressInputSettings.isTypedDestinationAllowed() && !TextUtils.isEmpty(arrivalPresentation.getAddressTitle())) {
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                addressBeforeCreating.setObtainedFrom("search");
                addressBeforeCreating.setTitle(arrivalPresentation.getAddressTitle());

                setDestinationFromAddress(addressBeforeCreating);
            }
        }
    }

    private void hideLoadingAfterSearch(ArrayList<SuggestedAddress> resultList) {
        ((AddressEditView) arrivalPresentation).setLoading(false);
    }

    /**
     * Runs for every trimmed text before the debounce, on the emitting thread. Empty text cancels
     * the running search, sets location permission on and stops loading; other text sets it off.
     * The host hears the query unless isFlagB is set, and searchText keeps it for refreshView.
     */
    private void onSearchTextChanged(String text) {
        FeatureFlags flags = FeatureFlags.getInstance();

        if (TextUtils.isEmpty(text)) {
            flags.setLocationPermission(true);
            flags.cancelSearch();
            ((AddressEditView) arrivalPresentation).setLoading(false);
        } else {
            flags.setLocationPermission(false);
        }

        if (listener != null && !flags.isFlagB())
            listener.onSearchQueryChanged(getRoutePointFocus(), text);

        searchText = text;
    }

    /**
     * Handler() binds to the calling thread's looper. The update runs 500 ms later and is skipped
     * if the view is no longer attached and shown.
     */
    private void scheduleScrollUpdate() {
        new Handler().postDelayed(this::updateScrollButtons, 500);
    }

    private void showLoadingFromCity(String query) {
        ((AddressEditView) arrivalPresentation).setLoading(true);
    }

    /**
     * Add is enabled only while the new order has a destination.
     */
    private void updateSubmitButtons() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && uncreatedOrder.getDestinationAddress() != null) {
            setAddButtonEnabled(true);
        } else {
            setAddButtonEnabled(false);
        }
    }

    private static ArrayList<SuggestedAddress> emptyOnCityError(Throwable error) {
        return new ArrayList<>();
    }

    /**
     * Empties both rows and places the two views by displayType and workMode. In DEPARTURE the
     * input sits in departureContainer, and the text view shows the destination in
     * arrivalContainer. In ARRIVAL the text view holds the departure and the input the
     * destination. Single-address, ORDER_EDIT and disabled-destination cases leave only one row
     * visible.
     */
    private void updateContainers() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        switch (displayType) {
            case DEPARTURE: {
                if (workMode == WorkMode.USUAL) {
                    if (!OrderFacade.getInstance().isSingleAddressMode()) {
                        departureContainer.addView(arrivalPresentation);

                        if (OrderFacade.getInstance().isDestinationEnabled())
                            arrivalContainer.addView(departurePresentation);

                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(VISIBLE);

                        if (OrderFacade.getInstance().isDestinationEnabled()) {
                            arrivalContainer.setVisibility(VISIBLE);
                            // INVISIBLE keeps the add button's space when stops can't be added;
                            // GONE removes it.
                            if (OrderFacade.getInstance().canAddStops())
                                addButton.setVisibility(VISIBLE);
                            else
                                addButton.setVisibility(INVISIBLE);
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                    } else {
                        departureContainer.addView(arrivalPresentation);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(arrivalPresentation);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.DEPARTURE);

                break;
            }
            case ARRIVAL: {
                if (OrderFacade.getInstance().isDestinationEnabled()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderFacade.getInstance().isSingleAddressMode()) {
                            departureContainer.addView(departurePresentation);
                            arrivalContainer.addView(arrivalPresentation);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);

                            if (OrderFacade.getInstance().canAddStops())
                                addButton.setVisibility(VISIBLE);
                            else
                                addButton.setVisibility(INVISIBLE);
                        } else {
                            arrivalContainer.addView(arrivalPresentation);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(arrivalPresentation);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                    }

                    SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.ARRIVAL);
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }

                break;
            }
            case STOP: {
                if (OrderFacade.getInstance().isDestinationEnabled()) {
                    // STOP shows only the arrival row, holding the input, with the selected crew
                    // group as its stop index.
                    arrivalPresentation.setStopIndex(OrderFacade.getInstance().getSelectedCrewGroup());
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(arrivalPresentation);
                } else {
                    arrivalContainer.addView(arrivalPresentation);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                }

                SavedAddressesProvider.getInstance().setRoutePointFocus(RoutePointFocus.ARRIVAL);

                break;
            }
        }
    }

    private void hideLoadingAfterSave(ArrayList<SuggestedAddress> resultList) {
        ((AddressEditView) arrivalPresentation).setLoading(false);
    }

    /**
     * The favorite button shows only for a user with a phone, in USUAL mode.
     */
    private void updateFavoriteVisibility() {
        boolean authorized = AuthManager.getInstance().hasPhone();
        boolean usualMode = workMode == WorkMode.USUAL;

        favoriteButton.setVisibility(authorized && usualMode ? VISIBLE : GONE);
    }

    private void onPresentationClick(View v) {
        swapDisplayType();
    }

    /**
     * Called on attach and on reset, so an old edit doesn't count as the user's.
     */
    private void resetEditedFlag() {
        if (arrivalPresentation instanceof AddressEditView)
            ((AddressEditView) arrivalPresentation).setEditedByUser(false);
    }

    private static boolean isQueryLongEnough(String text) {
        return text.length() >= FeatureFlags.getInstance().getRegionId();
    }

    /**
     * With no query, the list shows saved rows first, then history rows. With neither, the list is
     * emptied and hidden but data still counts as ready.
     */
    private void updateAddressList() {
        if ((historyAddresses == null || historyAddresses.isEmpty())
                && (savedAddresses == null || savedAddresses.isEmpty())) {
            addressAdapter.setItems(new ArrayList<>());
            addressAdapter.notifyDataSetChanged();
            addressRecycler.setVisibility(GONE);

            dataReady = true;
            scheduleScrollUpdate();
            updateFavoriteVisibility();

            return;
        }

        ArrayList<DisplayingAddress> result = new ArrayList<>();

        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            LocationProvider locationProvider = LocationProvider.getInstance();
            CityInfo cityInfo = locationProvider.getCurrentCity();

            // With a current city, a saved address stays if its subtitle matches the city name,
            // ignoring case and outer spaces, or if LocationProvider knows no such city. With
            // current city "Oakdale", " oakdale" and an unknown place stay, while another known
            // city goes. A null subtitle or city name drops the entry.
            if (cityInfo != null) {
                List<DisplayingAddress> filteredAddresses = new ArrayList<>();
                for (DisplayingAddress address : savedAddresses) {
                    if (address != null
                            && cityInfo.getName() != null
                            && address.getSubtitle() != null
                            && (cityInfo.getName().trim().equalsIgnoreCase(address.getSubtitle().trim())
                            || !locationProvider.isKnownCity(address.getSubtitle()))) {
                        filteredAddresses.add(address);
                    }
                }
                result.addAll(filteredAddresses);
            } else {
                result.addAll(savedAddresses);
            }
        }

        if (historyAddresses != null && !historyAddresses.isEmpty())
            result.addAll(historyAddresses);

        addressAdapter.setItems(result);
        addressRecycler.setVisibility(VISIBLE);
        addressAdapter.notifyDataSetChanged();
        dataReady = true;

        scheduleScrollUpdate();
        updateFavoriteVisibility();
    }

    /**
     * Each get…Drawable builds its drawable from resources once and caches it in the static field.
     * This one is the icon loadAddIcon puts on the add button.
     */
    private Drawable getFavoriteDrawable() {
        if (favoriteDrawable == null)
            favoriteDrawable = BitmapUtils.getSelectorDrawable(getContext(), R.drawable.icon_add, R.color.accent, R.color.accent_darken);
        return favoriteDrawable;
    }

    private Drawable getFavoriteWhiteDrawable() {
        if (favoriteWhiteDrawable == null)
            favoriteWhiteDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_favorite_white, R.color.white);
        return favoriteWhiteDrawable;
    }

    private Drawable getGPSDrawable() {
        if (gpsDrawable == null)
            gpsDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_gps, R.color.search_by_gps_icon_color);
        return gpsDrawable;
    }

    /**
     * The keyboard check runs on every global layout pass between attach and detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return () -> adjustForKeyboard();
    }

    /**
     * A null or empty placeId reaches the searches as null.
     */
    private String getPlaceId() {
        return (placeId == null || placeId.isEmpty()) ? null : placeId;
    }

    private Drawable getSearchOnMapDrawable() {
        if (searchOnMapDrawable == null)
            searchOnMapDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_search_on_map, R.color.ic_search_on_map_icon_color);
        return searchOnMapDrawable;
    }

    private Drawable getSwapDrawable() {
        if (swapDrawable == null)
            swapDrawable = BitmapUtils.getSelectorDrawable(getContext(), R.drawable.ic_address_swap, R.color.order_history_text_color, R.color.settings_text_color);
        return swapDrawable;
    }

    private void showLoadingFromText(String value) {
        ((AddressEditView) arrivalPresentation).setLoading(true);
    }

    /**
     * Swap needs at least two route addresses. Without an uncreated order, the button keeps its
     * state.
     */
    private void updateDestinationButtons() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            setSwapEnabled(addresses != null && addresses.size() > 1);
        }
    }

    private static ArrayList<SuggestedAddress> emptyOnTextError(Throwable error) {
        return new ArrayList<>();
    }

    /**
     * The destination count is handed to the facade through setRetryCount.
     */
    private void updateDestinationCount() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            int count = uncreatedOrder.getDestinationAddressesCount();
            OrderFacade.getInstance().setRetryCount(count);
        }
    }

    private void hideLoadingAfterList(ArrayList<SuggestedAddress> list) {
        ((AddressEditView) arrivalPresentation).setLoading(false);
    }

    /**
     * refreshView shows this block only while the departure is being edited.
     */
    private void setGpsBlockVisible(boolean value) {
        int visibility = value ? VISIBLE : GONE;

        gpsIcon.setVisibility(visibility);
        gpsTitle.setVisibility(visibility);
        gpsSubtitle.setVisibility(visibility);
        gpsClickable.setVisibility(visibility);
        gpsDelimiter.setVisibility(visibility);
    }

    /**
     * End of the typed-text chain. Like showSuggestions, but it also replaces suggestedAddresses
     * for refreshView, schedules a scroll update, and keeps placeId.
     */
    private void showSavedSuggestions(ArrayList<SuggestedAddress> suggestions) {
        dataReady = true;

        if (suggestions == null)
            return;

        currentSuggestions = suggestions;

        ArrayList<DisplayingAddress> suggestedAddresses = new ArrayList<>();
        for (SuggestedAddress suggestedAddress : suggestions) {
            suggestedAddresses.add(new DisplayingAddress(suggestedAddress));
        }

        this.suggestedAddresses.clear();
        this.suggestedAddresses.addAll(suggestedAddresses);

        addressAdapter.setItems(suggestedAddresses);
        addressAdapter.notifyDataSetChanged();
        scheduleScrollUpdate();

        if (suggestedAddresses.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            addressRecycler.setVisibility(GONE);
        } else {
            addressRecycler.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }

        pendingStreet = null;
    }

    /**
     * Only the row being edited shows its search-on-map button; STOP counts as the arrival row.
     */
    private void updateSearchOnMapButtons() {
        if (displayType == DisplayType.DEPARTURE) {
            departureSearchOnMapButton.setVisibility(VISIBLE);
            arrivalSearchOnMapButton.setVisibility(GONE);
        } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            arrivalSearchOnMapButton.setVisibility(VISIBLE);
            departureSearchOnMapButton.setVisibility(GONE);
        }
    }

    /**
     * Error handler of the typed-text chain. It is like onSearchError but keeps placeId; that
     * chain searches nothing more until the next attach.
     */
    private void onHistoryError(Throwable error) {
        dataReady = true;
        ((AddressEditView) arrivalPresentation).setLoading(false);
        ErrorLogger.getInstance().log(error);
        pendingStreet = null;
    }

    /**
     * Writes a departure built from a suggestion and marked as obtained from "search".
     */
    private void setDepartureFromAddress(SuggestedAddress address) {
        AddressBeforeCreating creating = new AddressBeforeCreating(address, "search");
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addresses = (uncreatedOrder != null)
                ? uncreatedOrder.getAddresses()
                : new ArrayList<>();

        // With removeFirstAddress set and an empty address, the first of two or more route
        // addresses is dropped instead, and nothing else happens: [A, B, C] becomes [B, C].
        if (addresses != null && addresses.size() > 1 && creating.isEmptyAddress() && removeFirstAddress) {
            addresses = addresses.subList(1, addresses.size());
            if (uncreatedOrder != null)
                uncreatedOrder.setAddresses(addresses);
            return;
        }

        // Otherwise an empty departure is skipped unless isEmptyAddressAllowed.
        boolean flagEnabled = AddressInputSettings.isEmptyAddressAllowed();
        if (!flagEnabled && creating.isEmptyAddress())
            return;

        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        // The facade is written only when the departure differs, but the entrance flags and
        // onAddressSelected run either way.
        if (departureAddress == null || !departureAddress.equals(creating))
            OrderFacade.getInstance().setDepartureAddress(creating);

        updateEntrancePoints(creating);

        if (listener != null)
            listener.onAddressSelected(lastSearchText);
    }

    // Keeps the address list above the soft keyboard.
    private void adjustForKeyboard() {
        // The margin is the screen height minus the visible frame height, never below 0. With
        // screenHeight 2000 and a visible frame from 0 to 1200, the list gets a bottom margin of
        // 800. The layout params change only when the value differs. The context must be an
        // AppCompatActivity.
        if (!isShown())
            return;

        Rect rect = new Rect();
        ((AppCompatActivity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        int newKeyboardMargin = Math.max(0, screenHeight - (rect.bottom - rect.top));

        if (newKeyboardMargin != keyboardMargin) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressRecycler.getLayoutParams();
            if (params != null) {
                params.bottomMargin = newKeyboardMargin;
                addressRecycler.setLayoutParams(params);
                addressRecycler.requestLayout();
            }
        }

        keyboardMargin = newKeyboardMargin;
    }

    /**
     * Writes a destination to the order in use, then recomputes the entrance flags.
     */
    private void setDestinationFromAddress(AddressBeforeCreating creating) {
        if (!needToSetDestination && displayType == DisplayType.ARRIVAL)
            return;

        boolean flagEnabled = AddressInputSettings.isEmptyAddressAllowed();
        // This empty-destination skip applies only with destinationAutoClear off, a required
        // destination, and empty addresses not allowed.
        if (!destinationAutoClear && OrderFacade.getInstance().isDestinationRequired() && !flagEnabled && creating.isEmptyAddress())
            return;

        if (workMode == WorkMode.USUAL) {
            // USUAL mode needs an uncreated order in the facade. Its index is the selected crew
            // group, with negative values mapped to 0, so -1 writes the first destination.
            // ORDER_EDIT mode uses the order's selected arrival index as it is.
            int index = OrderFacade.getInstance().getSelectedCrewGroup();
            if (index < 0)
                index = 0;

            OrderFacade.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(creating, index);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int arrivalIndex = updatedOrder.getSelectedArrivalIndex();
                updatedOrder.setDestinationAddressAtIndex(creating, arrivalIndex);
            } else if (specialOrder != null) {
                int arrivalIndex = specialOrder.getSelectedArrivalIndex();
                specialOrder.setDestinationAddressAtIndex(creating, arrivalIndex);
            }
        }

        updateEntrancePoints(creating);
    }

    /**
     * Handles a tap on list item `position`. The outcome depends on the item: a street starts a
     * house search, a place id re-runs the text search, an entrance, stored or non-ZenreNix
     * address is applied at once, and any other address is kept in selectedSuggestion for an
     * entrance search around it.
     */
    private void onSuggestionClicked(FeatureFlags flags, OrderFacade facade, int position) {
        // From the first tap on, commit no longer auto-clears a required destination, and the
        // empty-field clears in commitPendingAddress stop.
        destinationAutoClear = false;
        suggestionPicked = true;

        flags.setEnabled(false);
        // Outside ORDER_EDIT the host hears of the tap before the address is even read.
        if (listener != null && workMode != WorkMode.ORDER_EDIT)
            listener.onAddressUpdated();
        // The list may show saved and history rows with no suggestions kept. Rebuilding from the
        // adapter keeps the positions aligned with the rows.
        if (currentSuggestions == null || currentSuggestions.isEmpty()) {
            currentSuggestions = new ArrayList<>();
            currentSuggestions.addAll(toSuggestedAddresses(addressAdapter.getItems()));
        }

        selectionPending = true;

        // A position past the mapped suggestions is ignored, after the flags above have already
        // changed.
        if (position >= currentSuggestions.size())
            return;

        SuggestedAddress address = currentSuggestions.get(position);

        // While geocoding is available a tap toggles the place id: with none set it takes the
        // address's place id, with one set it is cleared. Two taps in a row, before results
        // arrive, therefore end with no place id.
        if (flags.isGeocodingAvailable()) {
            if (placeId == null)
                placeId = address.getPlaceId();
            else
                placeId = null;
        }

        // A house search follows only for streets from the four listed geocoding sources. Other
        // streets clear any pending street.
        if (address.isStreet()) {
            if (address.getGeocodingType() == GeocodingFacade.GeocodingSource.TAXI_MASTER
                    || address.getGeocodingType() == GeocodingFacade.GeocodingSource.LOCAL
                    || address.getGeocodingType() == GeocodingFacade.GeocodingSource.GOOGLE
                    || address.getGeocodingType() == GeocodingFacade.GeocodingSource.DOUBLE_GIS) {

                pendingStreet = address;
                houseSearchAllowed = true;
            } else {
                pendingStreet = null;
                houseSearchAllowed = false;
            }

            address.setNeedToSearchHouses(true);

            flags.setCountryCode(address.getCity());

            arrivalPresentation.setSelectedAddress(address);
            arrivalPresentation.refreshView();

            setAddButtonEnabled(true);
            // A street replaces any suggestion that was waiting for entrances.
            selectedSuggestion = null;
        } else if (hasPlaceId()) {
            flags.setCountryCode(address.getCity());

            setAddButtonEnabled(true);
            selectedSuggestion = null;

            // The field's title is re-sent to the departureSearch chain, whose searchAddressText
            // passes the place id just taken.
            if (departureSearch != null)
                departureSearch.onNext(arrivalPresentation.getAddressTitle());
        } else if (!FeatureFlags.getInstance().isZenreNixProvider()
                || address.isEntranceAddress()
                || address.getDatabaseId() != null) {
            applySelectedAddress(address);
        } else {
            flags.setCountryCode(address.getCity());
            setAddButtonEnabled(true);
            selectedSuggestion = address;
            // Only a suggestion with coordinates starts an entrance search. Without coordinates it
            // just waits in selectedSuggestion for the commit.
            if (arrivalSearch != null && address.withCoordinates()) {
                arrivalSearch.onNext(selectedSuggestion.getTmAddress());
            }
        }

        arrivalPresentation.onAddressChanged();
        autoFillAllowed = false;
    }

    /**
     * The route is rebuilt as [last, first]: [A, B, C] becomes [C, A], so middle stops are
     * dropped, and [A] becomes [empty, A]. The facade is told of the swap, and auto-fill stops.
     * The row animation runs even without an order, and it is handed swapAddresses to update the
     * rows.
     */
    private void swapFirstAndLast() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                AddressBeforeCreating firstAddress = addresses.get(0);
                AddressBeforeCreating lastAddress = (addresses.size() > 1)
                        ? addresses.get(addresses.size() - 1)
                        : new AddressBeforeCreating();

                ArrayList<AddressBeforeCreating> swappedAddresses = new ArrayList<>();
                swappedAddresses.add(lastAddress);
                swappedAddresses.add(firstAddress);

                uncreatedOrder.setAddresses(swappedAddresses);
                OrderFacade.getInstance().setUncreatedOrder(uncreatedOrder);

                logAddressesSwap();
                OrderFacade.getInstance().notifyAddressesSwapped();
                autoFillAllowed = false;
            }
        }

        transitionHelper.swapChildren(departureContainer, arrivalContainer, this::swapAddresses);
    }

    /**
     * A list that can scroll neither way reports canScrollDown as true, so a short list gives
     * (true, false).
     */
    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null)
                    listener.onScrollChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
            }
        });
    }

    private void setSearchOnMapIcon(Drawable drawable) {
        if (departureSearchOnMapButton != null)
            departureSearchOnMapButton.setImageDrawable(drawable);
        if (arrivalSearchOnMapButton != null)
            arrivalSearchOnMapButton.setImageDrawable(drawable);
    }

    /**
     * Posted, so the hiding runs after this refresh has set the buttons' visibility in
     * updateContainers and overrides it.
     */
    private void hideButtonsIfSpecial() {
        if (JaldaToOrderManager.getInstance().isActive()) {
            arrivalContainer.post(this::hideAddressButtons);
        }
    }

    private void addLayoutListener() {
        if (layoutListener != null)
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Each icon loader takes the cached or new drawable and sets it on the main thread through the
     * activity. A context that is not an AppCompatActivity leaves the icon unset.
     */
    private void loadSearchOnMapIcon() {
        Drawable drawable = getSearchOnMapDrawable();

        if (getContext() instanceof AppCompatActivity)
            ((AppCompatActivity) getContext())
                    .runOnUiThread(() -> setSearchOnMapIcon(drawable));
    }

    /**
     * Each clear from the input goes to onSuggestedAddressClick on the main thread.
     */
    private void subscribeClear() {
        if (arrivalPresentation instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) arrivalPresentation).getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onSuggestedAddressClick,
                            ErrorLogger.getInstance()::log
                    );
            disposables.add(disposable);
        }
    }

    private void setGpsIcon(Drawable drawable) {
        gpsIcon.setImageDrawable(drawable);
    }

    /**
     * Submits pass the isClickAllowed throttle and ensureTitle before submitAddress. No observeOn
     * is applied, so they run on the thread the input emits on.
     */
    private void subscribeSubmit() {
        if (arrivalPresentation instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) arrivalPresentation).getAddressSubmitObservable()
                    .filter(this::isClickAllowed)
                    .map(MenuComboAddressesView::ensureTitle)
                    .subscribe(
                            this::submitAddress,
                            MenuComboAddressesView::logError
                    );
            disposables.add(disposable);
        }
    }

    private void loadGpsIcon() {
        Drawable drawable = getGPSDrawable();

        if (getContext() instanceof AppCompatActivity && gpsIcon != null)
            ((AppCompatActivity) getContext())
                    .runOnUiThread(() -> setGpsIcon(drawable));
    }

    private void setClickListeners() {
        swapButton.setOnClickListener(this::onSwapClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onAddClick);
        departureSearchOnMapButton.setOnClickListener(this::onDepartureSearchClick);
        arrivalSearchOnMapButton.setOnClickListener(this::onArrivalSearchClick);
        gpsClickable.setOnClickListener(this::onGpsClick);
    }

    private void setSwapIcon(Drawable drawable) {
        swapButton.setImageDrawable(drawable);
    }

    /**
     * specialOrder is checked first, then updatedOrder, and the uncreated order is the fallback.
     * The two setters keep at most one of the first two set.
     */
    private void setArrivalAddress(boolean refresh) {
        if (specialOrder != null) {
            setArrivalAddressForUpdatedBundle(refresh);
            return;
        }

        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(refresh);
            return;
        }

        setArrivalAddressForUncreatedOrder(refresh);
    }

    /**
     * Loads the destination into whatever view sits in the arrival row, from the facade's
     * uncreated order.
     */
    private void setArrivalAddressForUncreatedOrder(boolean setAddress) {
        if (arrivalContainer.getChildCount() > 0) {
            View arrivalChild = arrivalContainer.getChildAt(0);

            if (arrivalChild instanceof AddressPresentationView) {
                AddressPresentationView arrivalPresentationView = (AddressPresentationView) arrivalChild;

                // In DEPARTURE the arrival row holds the text view showing the destination, so it
                // also gets the ARRIVAL type.
                if (displayType == DisplayType.ARRIVAL)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                else if (displayType == DisplayType.STOP)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.STOP);
                else if (displayType == DisplayType.DEPARTURE)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);

                UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

                if (uncreatedOrder != null) {
                    // Selected crew group -1 shows the main destination. Any other index shows
                    // that stop, labelled one higher: index 1 shows destination 1 as stop 2.
                    int stopIndex = OrderFacade.getInstance().getSelectedCrewGroup();
                    int stopInUse = stopIndex;
                    AddressBeforeCreating arrival = stopIndex == -1
                            ? uncreatedOrder.getDestinationAddress()
                            : uncreatedOrder.getDestinationAddressAtIndex(stopInUse);

                    if (stopInUse != -1)
                        arrivalPresentationView.setStopIndex(stopInUse + 1);

                    // An empty or missing address clears the row. The selected address is reset in
                    // both cases.
                    if (arrival != null && !arrival.isEmptyAddress()) {
                        arrivalPresentationView.setAddress(new DisplayingAddress(arrival));
                        arrivalPresentationView.setSelectedAddress(null);
                    } else {
                        arrivalPresentationView.setAddress(null);
                        arrivalPresentationView.setSelectedAddress(null);
                    }

                    // refreshView passes true to redraw at once. swapAddresses passes false and
                    // redraws afterwards itself.
                    if (setAddress)
                        arrivalPresentationView.refreshView();
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP)
                arrivalChild.setFocusable(true);
        }
    }

    /**
     * For a special order, DEPARTURE gives the row type NONE. A main destination is copied into a
     * new AddressBeforeCreating before it is shown.
     */
    private void setArrivalAddressForUpdatedBundle(boolean setAddress) {
        if (arrivalContainer.getChildCount() > 0) {
            View arrivalChild = arrivalContainer.getChildAt(0);

            if (arrivalChild instanceof AddressPresentationView) {
                AddressPresentationView arrivalPresentationView = (AddressPresentationView) arrivalChild;

                if (displayType == DisplayType.ARRIVAL)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                else if (displayType == DisplayType.STOP)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.STOP);
                else
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.NONE);

                if (specialOrder != null) {
                    int stopIndex = specialOrder.getSelectedArrivalIndex();
                    AddressBeforeCreating arrival = stopIndex == -1
                            ? specialOrder.getDestinationAddress() != null
                            ? new AddressBeforeCreating(specialOrder.getDestinationAddress())
                            : null
                            : specialOrder.getDestinationAddressAtIndex(stopIndex);

                    if (arrival != null && !arrival.isEmptyAddress()) {
                        arrivalPresentationView.setAddress(new DisplayingAddress(arrival));
                        arrivalPresentationView.setSelectedAddress(null);
                    } else {
                        arrivalPresentationView.setAddress(null);
                        arrivalPresentationView.setSelectedAddress(null);
                    }

                    if (setAddress)
                        arrivalPresentationView.refreshView();
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP)
                arrivalChild.setFocusable(true);
        }
    }

    /**
     * Same as the special-order case, read from updatedOrder's selected arrival index.
     */
    private void setArrivalAddressForUpdatedOrder(boolean setAddress) {
        if (arrivalContainer.getChildCount() > 0) {
            View arrivalChild = arrivalContainer.getChildAt(0);

            if (arrivalChild instanceof AddressPresentationView) {
                AddressPresentationView arrivalPresentationView = (AddressPresentationView) arrivalChild;

                if (displayType == DisplayType.ARRIVAL)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                else if (displayType == DisplayType.STOP)
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.STOP);
                else
                    arrivalPresentationView.setAddressType(AddressPresentationView.AddressType.NONE);

                if (updatedOrder != null) {
                    int stopIndex = updatedOrder.getSelectedArrivalIndex();
                    AddressBeforeCreating arrival = stopIndex == -1
                            ? updatedOrder.getDestinationAddress()
                            : updatedOrder.getDestinationAddressAtIndex(stopIndex);

                    if (arrival != null && !arrival.isEmptyAddress()) {
                        arrivalPresentationView.setAddress(new DisplayingAddress(arrival));
                        arrivalPresentationView.setSelectedAddress(null);
                    } else {
                        arrivalPresentationView.setAddress(null);
                        arrivalPresentationView.setSelectedAddress(null);
                    }

                    if (setAddress)
                        arrivalPresentationView.refreshView();
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP)
                arrivalChild.setFocusable(true);
        }
    }

    /**
     * Same dispatch order as setArrivalAddress: special order, updated order, then the uncreated
     * order.
     */
    private void setDepartureAddress(boolean setAddress) {
        if (specialOrder != null) {
            setDepartureAddressForUpdatedBundle(setAddress);
            return;
        }

        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(setAddress);
            return;
        }

        setDepartureAddressForUncreatedOrder(setAddress);
    }

    /**
     * Loads the departure into whatever view sits first in departureContainer. With no uncreated
     * order the row is left as it was.
     */
    private void setDepartureAddressForUncreatedOrder(boolean setAddress) {
        if (departureContainer.getChildCount() > 0 && departureContainer.getChildAt(0) instanceof AddressPresentationView) {
            AddressPresentationView departurePresentationView = (AddressPresentationView) departureContainer.getChildAt(0);

            departurePresentationView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

            if (uncreatedOrder != null) {
                AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();

                if (departure != null && !departure.isEmptyAddress()) {
                    departurePresentationView.setAddress(new DisplayingAddress(departure));
                    departurePresentationView.setSelectedAddress(null);
                } else {
                    departurePresentationView.setAddress(null);
                    departurePresentationView.setSelectedAddress(null);
                }

                if (setAddress)
                    departurePresentationView.refreshView();
            }

            // The row takes focus only while the departure is being edited.
            if (displayType == DisplayType.DEPARTURE)
                departureContainer.getChildAt(0).setFocusable(true);
        }
    }

    private void setDepartureAddressForUpdatedBundle(boolean setAddress) {
        if (departureContainer.getChildCount() > 0 && departureContainer.getChildAt(0) instanceof AddressPresentationView) {
            AddressPresentationView departurePresentationView = (AddressPresentationView) departureContainer.getChildAt(0);

            departurePresentationView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

            // A special order without a departure leaves the row as it was.
            if (specialOrder != null && specialOrder.getDepartureAddress() != null) {
                AddressBeforeCreating departure = new AddressBeforeCreating(specialOrder.getDepartureAddress());

                if (!departure.isEmptyAddress()) {
                    departurePresentationView.setAddress(new DisplayingAddress(departure));
                    departurePresentationView.setSelectedAddress(null);
                } else {
                    departurePresentationView.setAddress(null);
                    departurePresentationView.setSelectedAddress(null);
                }

                if (setAddress)
                    departurePresentationView.refreshView();
            }

            if (displayType == DisplayType.DEPARTURE)
                departureContainer.getChildAt(0).setFocusable(true);
        }
    }

    private void setDepartureAddressForUpdatedOrder(boolean setAddress) {
        if (departureContainer.getChildCount() > 0 && departureContainer.getChildAt(0) instanceof AddressPresentationView) {
            AddressPresentationView departurePresentationView = (AddressPresentationView) departureContainer.getChildAt(0);

            departurePresentationView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

            if (updatedOrder != null) {
                AddressBeforeCreating departure = updatedOrder.getDepartureAddress();

                if (departure != null && !departure.isEmptyAddress()) {
                    departurePresentationView.setAddress(new DisplayingAddress(departure));
                    departurePresentationView.setSelectedAddress(null);
                } else {
                    departurePresentationView.setAddress(null);
                    departurePresentationView.setSelectedAddress(null);
                }

                if (setAddress)
                    departurePresentationView.refreshView();
            }

            if (displayType == DisplayType.DEPARTURE)
                departureContainer.getChildAt(0).setFocusable(true);
        }
    }

    /**
     * Only for the ZenreNix provider. arrivalSearch gets the tmAddress of a waiting suggestion
     * from onSuggestionClicked. onSearchEmpty clears dataReady before the request, and
     * filterSuggestions runs before the results are shown.
     */
    private void subscribeSearchText() {
        if (arrivalSearch != null && FeatureFlags.getInstance().isZenreNixProvider()) {
            // Shared shape of the three search chains. Each text is trimmed and reported at once;
            // only the last text within 500 ms of quiet goes on, short queries are dropped, and
            // switchMapSingle drops a running request when a newer query arrives.
            Disposable disposable = arrivalSearch.onBackpressureDrop()
                    .map(String::trim)
                    .doOnNext(this::onSearchTextChanged)
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .filter(MenuComboAddressesView::meetsMinLength)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::onSearchEmpty)
                    .doOnNext(this::showLoading)
                    .switchMapSingle(this::searchAroundSelected)
                    .map(this::toEntranceSuggestions)
                    .onErrorReturn(MenuComboAddressesView::emptyOnLocalError)
                    .doOnNext(this::filterSuggestions)
                    .doOnNext(this::hideLoadingAfterSearch)
                    .subscribe(
                            this::showSearchResults,
                            this::onSearchError
                    );
            disposables.add(disposable);
        }
    }

    private void loadSwapIcon() {
        Drawable drawable = getSwapDrawable();

        if (getContext() instanceof AppCompatActivity && swapButton != null)
            ((AppCompatActivity) getContext())
                    .runOnUiThread(() -> setSwapIcon(drawable));
    }

    /**
     * Fed only by onSuggestionClicked, with the field's title when a place id is set. Results go
     * to showSuggestions.
     */
    private void subscribeDepartureSearch() {
        if (departureSearch != null) {
            Disposable disposable = departureSearch.onBackpressureDrop()
                    .map(String::trim)
                    .doOnNext(this::onSearchTextChanged)
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .filter(MenuComboAddressesView::isSearchable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::onSearchEmpty)
                    .doOnNext(this::showLoadingFromCity)
                    .switchMapSingle(this::searchAddressText)
                    .onErrorReturn(MenuComboAddressesView::emptyOnCityError)
                    .doOnNext(this::filterSuggestions)
                    .doOnNext(this::hideLoadingAfterSave)
                    .subscribe(
                            this::showSuggestions,
                            this::onSearchError
                    );
            disposables.add(disposable);
        }
    }

    private void setAddIcon(Drawable drawable) {
        addButton.setImageDrawable(drawable);
    }

    private void setupFavoriteClick() {
        departurePresentation.setOnClickListener(this::onPresentationClick);
    }

    private void loadAddIcon() {
        Drawable drawable = getFavoriteDrawable();

        if (getContext() instanceof AppCompatActivity && addButton != null)
            ((AppCompatActivity) getContext())
                    .runOnUiThread(() -> setAddIcon(drawable));
    }

    /**
     * The chain for typed text. distinctUntilChanged skips a debounced text equal to the one
     * before, so retyping the same query sends no new request.
     */
    private void subscribeContentChanges() {
        if (arrivalPresentation instanceof AddressEditView) {
            Disposable historyDisposable = ((AddressEditView) arrivalPresentation).getContentChangeObservable()
                    .onBackpressureDrop()
                    .map(String::trim)
                    .doOnNext(this::onSearchTextChanged)
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(MenuComboAddressesView::isQueryLongEnough)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::onSearchEmpty)
                    .doOnNext(this::showLoadingFromText)
                    .switchMapSingle(this::searchAddressText)
                    .onErrorReturn(MenuComboAddressesView::emptyOnTextError)
                    .doOnNext(this::filterSuggestions)
                    .doOnNext(this::hideLoadingAfterList)
                    .subscribe(
                            this::showSavedSuggestions,
                            this::onHistoryError
                    );
            disposables.add(historyDisposable);
        }
    }

    private void setFavoriteButtonIcon(Drawable drawable) {
        favoriteButton.setImageDrawable(drawable);
    }

    /**
     * Flips between DEPARTURE and ARRIVAL, with STOP unchanged. It tells the host, rebuilds the
     * rows and focuses the input in its new row.
     */
    private void swapDisplayType() {
        if (listener != null)
            listener.hideKeyboard();

        if (displayType == DisplayType.DEPARTURE)
            displayType = DisplayType.ARRIVAL;
        else if (displayType == DisplayType.ARRIVAL)
            displayType = DisplayType.DEPARTURE;

        if (listener != null)
            listener.onDisplayTypeSwapped();

        refreshView();

        ((AddressEditView) arrivalPresentation).getFocus();
    }

    private void loadFavoriteWhiteIcon() {
        Drawable drawable = getFavoriteWhiteDrawable();

        if (getContext() instanceof AppCompatActivity && favoriteButton != null)
            ((AppCompatActivity) getContext())
                    .runOnUiThread(() -> setFavoriteButtonIcon(drawable));
    }

    /**
     * Marks each stored entrance with coordinates active when GeoUtils.isNearby puts it near the
     * new address, then writes the list back. An address without coordinates changes nothing.
     */
    private void updateEntrancePoints(AddressBeforeCreating newAddress) {
        if (newAddress == null || !newAddress.withCoordinates())
            return;

        OrderFacade facade = OrderFacade.getInstance();
        List<EntrancePoint> entrances = facade.getEntrancePoints();

        if (!CollectionUtils.isEmpty(entrances)) {
            for (EntrancePoint point : entrances) {
                if (point != null && point.withCoordinates()) {
                    boolean active = GeoUtils.isNearby(
                            point.getLatitude(),
                            point.getLongitude(),
                            newAddress.getLatitude(),
                            newAddress.getLongitude());

                    point.setActive(active);
                }
            }
        }

        facade.setEntrancePoints(entrances);
    }

    /**
     * Runs on the io thread inside the zip, so the two fields are assigned there. Saved addresses
     * are filtered by the current city before wrapping.
     */
    private ArrayList<SuggestedAddress> buildSavedAndHistory(SavedAddressesProvider provider, List<HistoryAddress> historyAddresses, List<HistoryAddress> savedAddresses) {
        MenuComboAddressesView.this.historyAddresses = toHistoryItems(historyAddresses);
        MenuComboAddressesView.this.savedAddresses = toHistoryItems(provider.filterByCity(savedAddresses, LocationProvider.getInstance().getCurrentCity()));

        return new ArrayList<>();
    }

    /**
     * The list is always the empty signal from buildSavedAndHistory; only updateUI matters.
     */
    private void onSavedAddressesLoaded(boolean updateUI, ArrayList<SuggestedAddress> list) {
        if (updateUI)
            refreshView();
    }

    /**
     * Settles what the input holds when editing ends and tells the host. It returns true only when
     * it reaches the end. Every exit clears currentSuggestions, selectionPending and
     * removeFirstAddress, so the next edit starts fresh.
     */
    public boolean commitPendingAddress() {
        // Before setup, with no host, or while a search is running, nothing is written.
        if (!isReady() || listener == null || !dataReady) {
            currentSuggestions = null;
            selectionPending = false;
            removeFirstAddress = false;
            clearInputFocus(arrivalPresentation);
            return false;
        }

        // The host first gets the city of the current departure, whichever row is being edited.
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();
        CityInfo cityInfo = AppPreferences.getInstance().findCityInfo(departure, true);

        if (cityInfo != null)
            listener.setCityInfo(cityInfo);

        OrderFacade facade = OrderFacade.getInstance();

        switch (displayType) {
            case DEPARTURE: {
                AddressBeforeCreating dep = facade.getDepartureAddress();

                // Free-text departure: this requires strict address mode off, text in the field,
                // no stored departure title, and a search that found nothing.
                if (!facade.isStrictAddressMode()
                        && !TextUtils.isEmpty(arrivalPresentation.getAddressTitle())
                        && (dep == null || TextUtils.isEmpty(dep.getTitle()))
                        && currentSuggestions != null
                        && currentSuggestions.isEmpty()) {
                    setDepartureFromAddress(new SuggestedAddress(arrivalPresentation.getAddressTitle()));
                    removeFirstAddress = false;
                    currentSuggestions = null;
                    selectionPending = false;

                    return false;
                }

                // An empty field with no earlier pick stores an empty departure, which
                // setDepartureFromAddress may then drop or skip. Typed text that differs from the
                // stored title is restored only after a user edit with auto-fill on.
                if (!suggestionPicked && TextUtils.isEmpty(arrivalPresentation.getAddressTitle()))
                    setDepartureFromAddress(new SuggestedAddress(""));
                else if (!suggestionPicked && !selectionPending && autoFillAllowed && isHouseEditing()) {
                    if (dep != null && dep.getTitle() != null && !dep.getTitle().equals(arrivalPresentation.getAddressTitle()))
                        restoreFromSearchText();
                }

                break;
            }
            case ARRIVAL:
            case STOP: {
                // The last route address is the default index: crew group -1 with 3 route
                // addresses gives 2, and crew group 1 with 3 also gives 2. With no addresses and
                // -1 the index is -1, and the block below is skipped.
                int index = Math.max(facade.getSelectedCrewGroup(), facade.getAddressesCount() - 1);
                AddressBeforeCreating destinationAddress = facade.getUncreatedOrder().getDestinationAddressAtIndex(index);

                if (index >= 0) {
                    // A required destination takes free text when strict address mode is off and
                    // the search found nothing.
                    if (facade.isDestinationEnabled() && facade.isDestinationRequired()) {
                        if (!facade.isStrictAddressMode()
                                && !TextUtils.isEmpty(arrivalPresentation.getAddressTitle())
                                && (destinationAddress == null || TextUtils.isEmpty(destinationAddress.getTitle()))
                                && currentSuggestions != null
                                && currentSuggestions.isEmpty()) {
                            setDestinationFromAddress(new AddressBeforeCreating(arrivalPresentation.getAddressTitle()));
                            currentSuggestions = null;
                            selectionPending = false;
                            removeFirstAddress = false;

                            return false;
                        }

                        // Outside a multi-order, an emptied field with a stored destination clears
                        // it if destinationAutoClear allows. The method then finishes early:
                        // showSavedAddresses in single-address mode, onSubmit otherwise.
                        if (!facade.isMultiOrder()
                                && TextUtils.isEmpty(arrivalPresentation.getAddressTitle())
                                && destinationAddress != null
                                && !TextUtils.isEmpty(destinationAddress.getTitle())) {
                            if (destinationAutoClear)
                                setDestinationFromAddress(new AddressBeforeCreating(""));

                            clearInputFocus(arrivalPresentation);

                            if (listener != null && canSendFinishEvent) {
                                if (OrderFacade.getInstance().isSingleAddressMode())
                                    listener.showSavedAddresses();
                                else
                                    listener.onSubmit();
                            }

                            currentSuggestions = null;
                            selectionPending = false;
                            removeFirstAddress = false;

                            return false;
                        }
                    } else if (!facade.isStrictDestinationMode()
                            && !TextUtils.isEmpty(arrivalPresentation.getAddressTitle())
                            && (destinationAddress == null || TextUtils.isEmpty(destinationAddress.getTitle()))
                            && currentSuggestions != null
                            && currentSuggestions.isEmpty()) {
                        setDestinationFromAddress(new AddressBeforeCreating(arrivalPresentation.getAddressTitle()));
                        currentSuggestions = null;
                        selectionPending = false;
                        removeFirstAddress = false;

                        return false;
                    }

                    // With no list tap since the last commit, an empty field with no earlier pick
                    // removes the destination at index and tells the host the query is empty.
                    // Otherwise typed text that differs from the stored title is restored: for a
                    // required destination under strict address mode, for an optional one under
                    // strict destination mode after a user edit.
                    if (!selectionPending) {
                        if (!suggestionPicked && TextUtils.isEmpty(arrivalPresentation.getAddressTitle())) {
                            facade.getUncreatedOrder().removeDestinationAddressAtIndex(index);

                            if (listener != null)
                                listener.onSearchQueryChanged(getRoutePointFocus(), "");
                        } else if (facade.isDestinationRequired()) {
                            if (facade.isStrictAddressMode() && destinationAddress != null && destinationAddress.getTitle() != null
                                    && !destinationAddress.getTitle().equals(arrivalPresentation.getAddressTitle())) {
                                restoreFromSearchText();
                            }
                        } else if (facade.isStrictDestinationMode() && destinationAddress != null && isHouseEditing()
                                && destinationAddress.getTitle() != null && !destinationAddress.getTitle().equals(arrivalPresentation.getAddressTitle())
                        ) {
                            restoreFromSearchText();
                        }
                    }
                }

                break;
            }
        }

        clearInputFocus(arrivalPresentation);

        if (listener != null && canSendFinishEvent) {
            // In single-address USUAL mode the host shows saved addresses when returnToTrack is
            // set or a destination was edited. Otherwise a waiting suggestion with coordinates is
            // written before onSubmit, because its entrance search has not applied it.
            if (OrderFacade.getInstance().isSingleAddressMode() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                listener.showSavedAddresses();
            } else {
                if (selectedSuggestion != null && selectedSuggestion.withCoordinates()) {
                    if (displayType == DisplayType.DEPARTURE)
                        setDepartureFromAddress(selectedSuggestion);
                    else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        AddressBeforeCreating destinationAddress = new AddressBeforeCreating(selectedSuggestion);
                        setDestinationFromAddress(destinationAddress);
                    }

                    currentSuggestions = null;
                    selectionPending = false;
                }

                listener.onSubmit();
            }
        } else {
            // The listener was checked at the top, so this branch runs when finish events are off.
            // The waiting suggestion is still written, but the host is not notified.
            if (selectedSuggestion != null && selectedSuggestion.withCoordinates()) {
                if (displayType == DisplayType.DEPARTURE)
                    setDepartureFromAddress(selectedSuggestion);
                else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    AddressBeforeCreating destinationAddress = new AddressBeforeCreating(selectedSuggestion);
                    setDestinationFromAddress(destinationAddress);
                }
            }
        }

        currentSuggestions = null;
        selectionPending = false;
        removeFirstAddress = false;

        return true;
    }

    public void reloadSavedAddresses(boolean refreshView) {
        loadSavedAddresses(refreshView);
    }

    // ---- The names the bottom panel calls these by ----

    /** Expanded, the arrival field takes the input; collapsed, the input lets go of it. */
    public void setExpanded(boolean expanded) {
        if (expanded) {
            focusArrivalField();
        } else {
            clearInputFocus(this);
        }
    }

    /** The search starts over: no text, no pending edit. */
    public void reset() {
        // The search text is cleared before refreshView, so the full rebuild runs instead of
        // re-showing old suggestions.
        resetEditedFlag();
        setSearchStr("");
        refreshView();
    }

    public void refreshAddresses() {
        reloadSavedAddresses(true);
    }

    // Suggestions of houses for a typed street.
    public void setAutoCompleteEnabled(boolean enabled) {
        houseSearchAllowed = enabled;
    }

    public void setEditMode(boolean editing) {
        setWorkMode(editing ? WorkMode.ORDER_EDIT : WorkMode.USUAL);
    }

    /** Back first takes the input away from a focused field; true when it did. */
    public boolean handleBackPressed() {
        if (findFocus() != null) {
            clearInputFocus(this);
            return true;
        }
        return false;
    }

    /**
     * Makes the input focusable and asks it for focus. The arrival presentation must be an
     * AddressEditView.
     */
    public void focusArrivalField() {
        arrivalPresentation.setFocusable(true);
        ((AddressEditView) arrivalPresentation).getFocus();
    }

    /**
     * Each call replaces the special order's address list with the result of convertAddresses
     * before returning the order. It is null when none was set.
     */
    public JaldaToOrder2 getCreatedSpecialOrder() {
        if (specialOrder != null) {
            List addresses = specialOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List afterCreatingAddresses = OrderFacade.getInstance().convertAddresses(addresses);
                specialOrder.setAddresses(afterCreatingAddresses);
            }
        }

        return specialOrder;
    }

    /**
     * Likewise replaces updatedOrder's address list with the converted one on each call.
     */
    public UpdatedOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<AddressAfterCreating> addresses = updatedOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List beforeCreatingAddresses = OrderFacade.getInstance().convertAddresses(addresses);
                updatedOrder.setAddresses(beforeCreatingAddresses);
            }
        }

        return updatedOrder;
    }

    @Override
    public void refreshView() {
        // Nothing is drawn before the base view reports ready. A hidden view is skipped except in
        // ORDER_EDIT.
        if (!isReady())
            return;

        if (!isShown() && workMode != WorkMode.ORDER_EDIT)
            return;

        // While a query and its suggestions exist, only the list is refilled.
        if (!TextUtils.isEmpty(searchText) && !CollectionUtils.isEmpty(suggestedAddresses)) {
            addressAdapter.setItems(suggestedAddresses);
            addressAdapter.notifyDataSetChanged();
            new Handler().postDelayed(this::refreshSuggestions, 500);
        } else {
            if (nothingFoundText != null)
                nothingFoundText.setVisibility(GONE);

            // updateContainers places the views before setDepartureAddress and setArrivalAddress
            // read the first child of each row. hideButtonsIfSpecial comes last so that its posted
            // hiding overrides the visibility set above.
            setGpsBlockVisible(displayType == DisplayType.DEPARTURE);
            updateSearchOnMapButtons();
            updateContainers();
            setDepartureAddress(true);
            setArrivalAddress(true);
            updateSubmitButtons();
            updateDestinationButtons();
            updateAddressList();
            hideButtonsIfSpecial();

            new Handler().postDelayed(this::refreshAfterDelay, 500);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Fresh for each attach. Detach nulls it, and showSavedSuggestions writes into it.
        suggestedAddresses = new ArrayList<>();

        // The processors exist before the subscribe calls, which skip a null processor.
        departureSearch = PublishProcessor.create();
        arrivalSearch = PublishProcessor.create();

        addLayoutListener();

        subscribeContentChanges();
        subscribeSubmit();
        subscribeClear();
        subscribeDepartureSearch();
        subscribeSearchText();
        // The order being made changed: a departure it gets later (the map's address) shows in its row while that row
        // isn't being edited, and a new order (no destination yet) takes its destination again, as after an attach.
        disposables.add(OrderFacade.getInstance().orderChanges().observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> {
                    // |= only turns the flag on; an order that has destinations leaves it as it
                    // was.
                    needToSetDestination |= !OrderFacade.getInstance().hasDestinations();
                    if (displayType != DisplayType.DEPARTURE && OrderFacade.getInstance().hasDepartureAddress())
                        setDepartureAddress(true);
                }, ErrorLogger.getInstance()::log));

        // Each attach resets the edit, auto-fill and destination flags, then posts resetFlagE
        // after 1500 ms and a visibility refresh after 500 ms.
        resetEditedFlag();
        updateFavoriteVisibility();

        autoFillAllowed = true;
        needToSetDestination = true;

        new Handler().postDelayed(MenuComboAddressesView::resetFlagE, 1500);
        new Handler().postDelayed(this::refreshIfVisible, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detach ends any multi-order and drops the subscriptions, the keyboard listener and the
        // search state. The host is told both scroll directions are open.
        OrderFacade.getInstance().setMultiOrder(false);

        if (!disposables.isDisposed())
            disposables.clear();

        removeLayoutListener();

        if (listener != null)
            listener.onScrollChanged(true, true);

        FeatureFlags.getInstance().setCountryCode(null);

        placeId = null;
        departureSearch = null;
        arrivalSearch = null;
        selectedSuggestion = null;
        destinationAutoClear = true;
        searchText = null;
        suggestedAddresses = null;

        super.onDetachedFromWindow();
    }

    public void setCanSendFinishViewEvent(boolean canSend) {
        canSendFinishEvent = canSend;
    }

    /**
     * An updated order and a special order exclude each other: each setter nulls the other field.
     */
    public void setCreatedSpecialOrder(JaldaToOrder2 specialOrder) {
        updatedOrder = null;
        this.specialOrder = specialOrder;
    }

    // Read with the setters as the displayType and workMode properties of Kotlin callers.
    public DisplayType getDisplayType() {
        return displayType;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * Only records the type and tells the host whether a stop is edited. Callers such as
     * onAddClick call refreshView afterwards.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;

        if (listener != null)
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
    }

    /** Shows or hides the GPS block beside the address fields. */
    public void setControlsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        gpsIcon.setVisibility(visibility);
        gpsTitle.setVisibility(visibility);
        gpsSubtitle.setVisibility(visibility);
        gpsClickable.setVisibility(visibility);
        gpsDelimiter.setVisibility(visibility);
    }

    /**
     * Disabled, the block fades to 40% and stops taking taps, and a loading indicator turns on;
     * enabled reverses both. The departure view gets the indicator if it is an AddressEditView,
     * otherwise the arrival one does.
     */
    public void setEnableGpsBlock(boolean value) {
        float alpha = value ? 1.0f : 0.4f;

        gpsIcon.setAlpha(alpha);
        gpsTitle.setAlpha(alpha);
        gpsSubtitle.setAlpha(alpha);
        gpsClickable.setAlpha(alpha);
        gpsDelimiter.setAlpha(alpha);
        gpsClickable.setEnabled(value);
        gpsClickable.setClickable(value);
        gpsClickable.setFocusable(value);

        boolean isLoading = !value;

        if (departurePresentation instanceof AddressEditView)
            ((AddressEditView) departurePresentation).setLoading(isLoading);
        else if (arrivalPresentation instanceof AddressEditView)
            ((AddressEditView) arrivalPresentation).setLoading(isLoading);
    }

    /**
     * Focusability goes to the input view only; this view's own focusable state is not changed.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (arrivalPresentation != null)
            arrivalPresentation.setFocusable(focusable);
    }

    public void setListener(ComboAddressesListener listener) {
        this.listener = listener;
    }

    public void setNeedToSetDest(boolean value) {
        needToSetDestination = value;
    }

    public void setReturnToTrack(boolean value) {
        returnToTrack = value;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setSearchStr(String value) {
        searchText = value;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        specialOrder = null;
        this.updatedOrder = updatedOrder;
    }

    /**
     * The work mode is passed on to both rows, which updateContainers and refreshView then read.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;

        if (departurePresentation != null)
            departurePresentation.setWorkMode(workMode);

        if (arrivalPresentation != null)
            arrivalPresentation.setWorkMode(workMode);
    }

    /**
     * Drops the shared icons for every instance. Icons already set stay shown, and the next loads
     * build new drawables.
     */
    public void clearDrawableCache() {
        swapDrawable = null;
        favoriteDrawable = null;
        favoriteWhiteDrawable = null;
        searchOnMapDrawable = null;
        gpsDrawable = null;
    }

    @Keep
    public enum DisplayType {DEPARTURE, STOP, ARRIVAL}

    @Keep
    public enum WorkMode {USUAL, ORDER_EDIT}

    /**
     * Callbacks the view sends its host, for keyboard, scrolling, submit and address changes.
     */
    public interface ComboAddressesListener {
        void onDepartureTapped();

        void onAddressSelected(String searchText);

        void showSavedAddresses();

        void hideKeyboard();

        void onDisplayTypeSwapped();

        void onSearchQueryChanged(RoutePointFocus routePointFocus, String text);

        void onAddressUpdated();

        void onEditingFinished();

        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);

        void onSubmit();

        void refreshAddresses();

        void setCityInfo(CityInfo cityInfo);

        void setStopEditedFlag(boolean isStopEdited);
    }
}
