/*
 * Builds the main-menu pre-screen panel: a departure field, a button forwarded to
 * onMainButtonClicked, a horizontal list of history addresses and a horizontal list of crew types.
 * The constructor inflates the layout and wires the lists and clicks. onInit then prepares the
 * departure field and, only for CAN_USE_DESTINATION, loads city and common history off the main
 * thread, stores the merged list and shows it. Showing addresses also fills the crew list from the
 * repository cache and reports the measured height once layout settles. Clicks map ids back
 * through the stored addresses or the cached crew types and go to the PreScreenListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.crew.PartnerAdapter;
import app.crew.PreScreenAddressAdapter;
import app.settings.CrewTypeRepository;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.core.Single;

import location.LocationProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class MenuPreScreenView extends BaseCustomView {
    //region Fields
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Read only by loadAddresses, so it has to be set before onInit runs; a null value acts like
     * NOT_USE_DESTINATION.
     */
    private DisplayType displayType;
    private CompoundSimpleTextView departureView;
    private ImageButton openMainButton;
    private TextView partnersTitle;

    private RecyclerView addressesList;
    private PreScreenAddressAdapter addressesAdapter;

    private RecyclerView partnersList;
    private PartnerAdapter partnersAdapter;

    private PreScreenListener listener;

    /**
     * Holds the last merged list built by filterAddresses, which click handling searches by id;
     * every access goes through this list's own monitor because the list is written on the loading
     * thread and read on the main thread.
     */
    private final List<HistoryAddress> addresses = new ArrayList<>();
    /**
     * Size of the city history only, not of the merged list; volatile because it is written while
     * loading and read on click.
     */
    private volatile int addressesCount;

    public interface PreScreenListener {
        void onDestinationClicked();
        void onEditingFinished();
        void onPartnerSelected(CrewType type);
        void onPartnerFrameSelected(CrewType type);
        void onMainButtonClicked();
        void onAddressAction(@NonNull final AddressBeforeCreating address, boolean addToHistory);
        void onWidthMeasured(int width);
    }

    @Keep
    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }
    //endregion

    public MenuPreScreenView(final Context context) {
        super(context);
        init();
    }

    //region Getters & Setters
    public void setListener(PreScreenListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(final DisplayType type) {
        displayType = type;
    }
    //endregion

    @Override
    protected void onInit() {
        setupDeparture();
        loadAddresses();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Queues a layout request to run on the next message-loop pass after attachment, rather
        // than during the attach call itself.
        post(this::requestLayout);
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear() disposes pending loads but leaves the container usable, so a later subscription
        // can still be added to it; dispose() would make it reject new ones.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true puts the layout's children under this view, which is
        // why findViews searches this; findViews has to run before the setup calls because they
        // use the fields it fills.
        inflater.inflate(R.layout.layout_menu_pre_screen_view,
                this,
                true);
        findViews();
        setupMoreButton();
        setupListeners();

        setupAddressesList();
        setupPartnersList();

        configureOverScroll(addressesList);
        configureOverScroll(partnersList);
    }

    private void findViews() {
        departureView = this.findViewById(R.id.pre_screen_open_departure);
        openMainButton = this.findViewById(R.id.pre_screen_open_main_screen);
        addressesList = this.findViewById(R.id.pre_screen_addresses_list);
        partnersList = this.findViewById(R.id.pre_screen_partners_list);
        partnersTitle = this.findViewById(R.id.pre_screen_partners_title);

        // optimization
        addressesList.setHasFixedSize(true);
        // Tells RecyclerView that item changes do not change the list's own size, so adapter
        // updates can skip relaying out the parent.
        partnersList.setHasFixedSize(true);
    }

    private void setupListeners() {
        departureView.setOnClickListener(this::onDestinationClick);
        openMainButton.setOnClickListener(this::onMainButtonClick);
    }

    private void setupDeparture() {
        // The field is configured with the ARRIVAL type even though it is held in departureView.
        departureView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
        departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
        departureView.setInteractable(true);
        // departureView.onInit() runs 500 ms after setup rather than at once.
        departureView.postDelayed(this::delayedDepartureFocus, 500);
    }

    private void delayedDepartureFocus() {
        departureView.onInit();
    }

    private void loadAddresses() {
        // For any other value, including null, nothing is loaded; since showPartners is only
        // reached through showAddresses, the crew list then stays hidden too.
        if (displayType == DisplayType.CAN_USE_DESTINATION) {
            final SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
            // zip waits for both history queries and combines them in filterAddresses. If either
            // query fails, the error is only logged and neither list is shown.
            disposables.add(Single.zip(
                    provider.getCommonHistoryAddresses(),
                    provider.getCityHistoryAddresses(),
                    (commonHistoryAddressList, currentCityHistoryAddressList) ->
                            filterAddresses(provider, commonHistoryAddressList, currentCityHistoryAddressList))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showAddresses, ErrorLogger.getInstance()::log));
        }
    }

    /**
     * Puts the city history first, filtered to the current city and sorted by last trip date, then
     * at most 5 common-history entries in their given order. For example, 3 city entries and 8
     * common ones give 3 + 5 = 8 items. The result also replaces the stored addresses list before
     * it is returned.
     */
    private List<HistoryAddress> filterAddresses(@NonNull final SavedAddressesProvider provider,
                                                 final List<HistoryAddress> commonHistoryAddressList,
                                                 final List<HistoryAddress> currentCityHistoryAddressList) {
        List<HistoryAddress> finalList = new ArrayList<>();
        final List<HistoryAddress> list = provider
                .filterByCity(currentCityHistoryAddressList, LocationProvider.getInstance().getCurrentCity());
        Collections.sort(list, getAddressesComparator());

        // used to show count limits
        addressesCount = list.size();

        if (!list.isEmpty()) {
            finalList.addAll(list);
        }

        if (commonHistoryAddressList != null && !commonHistoryAddressList.isEmpty()) {
            // Math.min keeps subList in range when fewer than 5 entries exist; with 2 entries it
            // takes indices 0 to 2.
            finalList.addAll((commonHistoryAddressList.subList(0, Math.min(5, commonHistoryAddressList.size()))));
        }

        synchronized (addresses) {
            addresses.clear();
            addresses.addAll(finalList);
        }

        return finalList;
    }

    private void showAddresses(final List<HistoryAddress> addresses) {
        setAddresses(addresses);
        // Crew types come from the repository cache, not from a fresh request, so they show
        // whatever was last cached.
        showPartners(CrewTypeRepository.getInstance().getCachedCrewTypes());
        observeLayout();
    }

    private void showPartners(final List<CrewType> list) {
        if (list != null && !list.isEmpty()) {
            partnersTitle.setText(R.string.pre_screen_partners_title);
            partnersTitle.setVisibility(View.VISIBLE);

            partnersList.setVisibility(View.VISIBLE);
            // The previous items are kept before the new ones are set, so the diff compares
            // the new list with what was shown before.
            final List<CrewType> previousItems = partnersAdapter.getItemsList();
            partnersAdapter.setItems(list);

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                    new PartnerAdapter.PartnerDiffCallback(previousItems, list));

            diffResult.dispatchUpdatesTo(partnersAdapter);
        } else {
            partnersTitle.setText(null);
            partnersTitle.setVisibility(View.GONE);
            partnersList.setVisibility(View.GONE);

            partnersAdapter.setItems(new ArrayList<>());
            partnersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers a one-shot listener that removes itself on the first global layout and passes the
     * measured height of this view to onWidthMeasured. Each showAddresses call adds a new
     * listener.
     */
    private void observeLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int measureHeight = ViewLayoutUtils.measureHeight(MenuPreScreenView.this);
                if (listener != null) {
                    listener.onWidthMeasured(measureHeight);
                }
            }
        });
    }

    //region Addresses Setup
    private void setupAddressesList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        addressesList.setLayoutManager(linearLayoutManager);

        addressesAdapter = new PreScreenAddressAdapter(getContext());
        addressesAdapter.setOnItemClickListener(this::onAddressSelected);
        addressesList.setAdapter(addressesAdapter);
    }

    private void setAddresses(final List<HistoryAddress> addresses) {
        // Addresses are shown only when the list is non-empty and AuthManager reports a phone;
        // otherwise the adapter is emptied and the list hidden.
        if (addresses != null && !addresses.isEmpty() && AuthManager.getInstance().hasPhone()) {
            addressesAdapter.setItems(addressesAdapter.toAddressItems(addresses));
            addressesAdapter.notifyDataSetChanged();
            addressesList.setVisibility(View.VISIBLE);

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                            new PreScreenAddressAdapter.AddressDiffCallback(
                                    addressesAdapter.toAddressItems(addresses),
                                    addressesAdapter.getItems()));

            diffResult.dispatchUpdatesTo(addressesAdapter);
        } else {
            addressesAdapter.setItems(new ArrayList<>());
            addressesAdapter.notifyDataSetChanged();

            addressesList.setVisibility(View.GONE);
        }
    }

    private void setupMoreButton() {
        openMainButton.setImageDrawable(BitmapUtils.createSelectorDrawable(getContext(),
                R.drawable.ic_attrs_more,
                R.color.accent,
                R.color.accent_darken));
    }

    private void setupPartnersList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        partnersList.setLayoutManager(linearLayoutManager);

        partnersAdapter = new PartnerAdapter(getContext());
        // Item clicks pass a crew type id, which selectCrewType looks up again in the repository
        // cache.
        partnersAdapter.setOnItemClickListener(this::selectCrewType);
        partnersList.setAdapter(partnersAdapter);
    }
    //endregion

    //region OnClickListeners
    private void onDestinationClick(final View view) {
        if (listener != null) {
            listener.onDestinationClicked();
        }
    }

    private void onMainButtonClick(final View view) {
        if (listener != null) {
            listener.onMainButtonClicked();
        }
    }

    private void onAddressSelected(final int id) {
        if (listener != null) {
            // An id of -1 is not looked up as an address. It calls onEditingFinished only while
            // the city-history count is below the favorites limit; for example, with a limit of 10
            // and 10 city entries, the error is shown instead. The error path casts the context to
            // MainActivity, so this view must be hosted there.
            if (id == -1) {
                if (addressesCount <
                        SavedAddressesProvider.getInstance().getFavoritesLimit()) {
                    listener.onEditingFinished();
                } else {
                    ((MainActivity) getContext()).showErrorById(R.string.favorite_addr_activity_limit_reached_error_msg);
                }
            } else {
                // A null result, such as an id missing from the stored list, is silently ignored.
                final AddressBeforeCreating address = findAddressById(id);
                if (address != null) {
                    listener.onAddressAction(
                            address,
                           address.isFavorite());
                }
            }
        }
    }

    private void sendPartnerScreenOpened(int partnerId) {
        Bundle params = new Bundle();
        // The crew type id is sent under the key groupId.
        params.putInt("groupId", partnerId);
        Analytics.getInstance().logEventWithParams("on_partner_screen_opened", params);
    }

    private void sendPartnerFrameOpened(int partnerId) {
        Bundle params = new Bundle();
        params.putInt("groupId", partnerId);
        Analytics.getInstance().logEventWithParams("on_partner_frame_opened", params);
    }

    private void selectCrewType(final int id) {
        final CrewType selectedCrewType = findCrewType(id);

        // Nothing happens for an unknown id, a missing listener, or a type with no group
        // properties; types other than PARTNER and FRAME_PARTNER are also ignored.
        if (selectedCrewType != null
                && listener != null
                && selectedCrewType.getCrewGroupProperties() != null) {
            if (selectedCrewType.getCrewGroupProperties()
                    == CrewType.CrewGroupProperties.PARTNER) {
                // The selection is stored in the repository before the listener is called, so the
                // repository already holds it during the callback.
                CrewTypeRepository.getInstance().setSelectedCrewType(selectedCrewType);
                listener.onPartnerSelected(selectedCrewType);
                sendPartnerScreenOpened(selectedCrewType.getCrewTypeId());
                Analytics.getInstance().logCarClass(selectedCrewType.getCrewTypeId());

            } else if (selectedCrewType.getCrewGroupProperties()
                    == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                CrewTypeRepository.getInstance().setSelectedCrewType(selectedCrewType);
                Analytics.getInstance().logPriceChange(selectedCrewType.getCrewTypeId());
                listener.onPartnerFrameSelected(selectedCrewType);
                sendPartnerFrameOpened(selectedCrewType.getCrewTypeId());
            }
        }
    }
    //endregion

    //region Helpers
    private AddressBeforeCreating findAddressById(final int addressId) {
        // The list is copied under its lock and then searched without the lock, so a reload that
        // runs at the same time cannot change the iteration. Each match returns a new
        // AddressBeforeCreating.
        if (!CollectionUtils.isEmpty(addresses)) {
            final List<HistoryAddress> addressesCopy;
            synchronized (addresses) {
                addressesCopy = new ArrayList<>(addresses);
            }
            for (final HistoryAddress address : addressesCopy) {
                if (address != null && address.getId() == addressId) {
                    return new AddressBeforeCreating(address);
                }
            }
        }

        return null;
    }

    private CrewType findCrewType(final int crewTypeId) {
        // Uses the same cache as showPartners, so an id from a list shown earlier returns null if
        // the cache has changed since.
        final List<CrewType> crewTypes = CrewTypeRepository.getInstance().getCachedCrewTypes();

        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (final CrewType type : crewTypes) {
                if (type != null && type.getCrewTypeId() == crewTypeId) {
                    return type;
                }
            }
        }

        return null;
    }
    //endregion

    //region Comparators
    private static int compareByLastTripDate(HistoryAddress address1, HistoryAddress address2) {
        // Ascending order, so older trips sort first. Addresses without a date sort after dated
        // ones, and two without a date compare as equal.
        final Date lastTripDate1 = address1.getLastTripDate();
        final Date lastTripDate2 = address2.getLastTripDate();
        if (lastTripDate1 != null && lastTripDate2 != null) {
            return lastTripDate1.compareTo(lastTripDate2);
        } else {
            //TODO посмотреть как такое может получиться и добавить соответствующую логику
            if (lastTripDate1 != lastTripDate2) {
                // A null date returns 1, which moves that address after a dated one.
                return lastTripDate1 == null ? 1 : -1;
            }
        }
        return 0;
    }

    private Comparator<HistoryAddress> getAddressesComparator() {
        return MenuPreScreenView::compareByLastTripDate;
    }
    //endregion

    private Single getSelectCountAllRequest() {
        final LocationProvider locationProvider = LocationProvider.getInstance();
        final CityInfo city = locationProvider.getCurrentCity();

        if (city == null || city.getName() == null || city.getName().isEmpty()) {
            return SavedAddressesProvider.getInstance().selectCountAll();
        } else {
            return SavedAddressesProvider.getInstance().selectCountAllByCity(city.getName());
        }
    }

}
