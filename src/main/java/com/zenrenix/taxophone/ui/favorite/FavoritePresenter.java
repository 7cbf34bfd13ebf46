package com.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.analytics.Analytics;
import app.favorite.inject.FavoriteAddressMode;
import app.favorite.inject.FavoriteAddressView;
import app.geo.FeatureFlags;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import location.LocationProvider;
import logging.ErrorLogger;

/**
 * The favourite addresses screen: lists the saved addresses, opens one for editing, adds a new one
 * through the search, saves the list to the server and publishes the addresses as launcher shortcuts.
 */
public class FavoritePresenter implements FavoriteView {

    public Analytics analytics;
    public FeatureFlags featureFlags;
    public ErrorLogger errorLogger;
    public OrderFacade orderFacade;
    public SavedAddressesProvider savedAddressesProvider;
    public JaldaToOrderManager jaldaToOrderManager;
    public LocationProvider locationProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<HistoryAddress> addresses = new ArrayList<>();
    private FavoriteAddressView view;
    private Callbacks callbacks;
    private FavoriteAddressMode mode = FavoriteAddressMode.ADDRESSES_LIST;
    /** The address open for editing; null while a new one is being added. */
    private HistoryAddress editedAddress;
    private boolean changed;
    private boolean searchShown;
    private boolean confirmShown;
    private boolean sortingEnabled;

    public FavoritePresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectFavoriteBinder(this);
    }

    @Override
    public boolean isEditMode() {
        return changed;
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void showLoading() {
        if (view != null) {
            view.setLoadingVisible(true);
        }
    }

    /** List order follows the server only while the screen is in front. */
    @Override
    public void setSortingEnabled(boolean enabled) {
        sortingEnabled = enabled;
        if (enabled && mode == FavoriteAddressMode.ADDRESSES_LIST && view != null) {
            refresh();
        }
    }

    /** Closes the open search. */
    @Override
    public void hideProgress() {
        searchShown = false;
        view.hideSearchViews();
        view.hideSuggestions();
        hideKeyboard();
    }

    /** Leaves the map and goes back to what was shown before it. */
    @Override
    public void finish() {
        view.hideMapMarker();
        view.hideMap();
        view.setMapVisible(false);
    }

    /** True while a confirmation dialog is open. */
    @Override
    public boolean isAddressValid() {
        return confirmShown;
    }

    /** True while the search fields are open. */
    @Override
    public boolean isShortcutsSupported() {
        return searchShown;
    }

    @Override
    public void createShortcuts(ShortcutManager shortcutManager) {
        if (callbacks == null) {
            return;
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        int max = Math.min(addresses.size(), shortcutManager.getMaxShortcutCountPerActivity());
        for (int i = 0; i < max; i++) {
            HistoryAddress address = addresses.get(i);
            if (address.getId() == null) {
                continue;
            }
            String label = nameOf(address);
            Intent intent = callbacks.createEditIntent(address.getId());
            shortcuts.add(new ShortcutInfo.Builder(context, "favorite_" + address.getId())
                    .setShortLabel(label)
                    .setIntent(intent)
                    .build());
        }
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @Override
    public void hideKeyboard() {
        if (callbacks != null && view != null) {
            callbacks.onHideKeyboard(view.getSearchEditView());
        }
    }

    @Override
    public void showKeyboard() {
        if (callbacks != null && view != null) {
            callbacks.onShowKeyboard(view.getSearchEditView());
        }
    }

    /** Closes the open confirmation dialog. */
    @Override
    public void onBackPressed() {
        confirmShown = false;
        view.hideConfirmDialog();
    }

    @Override
    public void refresh() {
        view.setLoadingVisible(true);
        disposables.add(savedAddressesProvider.getSavedAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    addresses.clear();
                    if (list != null) {
                        addresses.addAll(list);
                    }
                    if (sortingEnabled) {
                        addresses.sort(new HistoryAddress.AddressComparator());
                    }
                    view.setLoadingVisible(false);
                    if (mode == FavoriteAddressMode.ADDRESSES_LIST) {
                        showList();
                    }
                }, e -> {
                    view.setLoadingVisible(false);
                    errorLogger.onError(e);
                }));
    }

    @Override
    public void showFavorite(FavoriteAddressMode favoriteAddressMode) {
        mode = favoriteAddressMode;
        switch (favoriteAddressMode) {
            case ADDRESSES_LIST:
                editedAddress = null;
                searchShown = false;
                view.setMapVisible(false);
                view.setSearchViewsVisible(false);
                view.setTopBarTitle(context.getString(R.string.favorite_address_label));
                showList();
                break;
            case SEARCH_MANUAL:
                if (editedAddress == null && addresses.size() >= savedAddressesProvider.getFavoritesLimit()
                        && savedAddressesProvider.getFavoritesLimit() > 0) {
                    mode = FavoriteAddressMode.ADDRESSES_LIST;
                    view.showMessage(context.getString(R.string.favorite_address_label),
                            context.getString(R.string.favorite_addr_activity_limit_reached_error_msg));
                    return;
                }
                searchShown = true;
                view.setTopBarTitle(context.getString(R.string.favorite_addr_activity_new_addr_title));
                view.clearSearchFields();
                view.showSearchViews();
                view.focusAddressField();
                break;
            case SEARCH_ON_MAP:
                view.setMapVisible(true);
                view.setCanGeocodeFromMapPosition(true);
                break;
            case EDIT_ADDRESS:
                searchShown = false;
                view.hideSearchViews();
                view.setNameEditable(true);
                view.requestNameFocus();
                break;
        }
        view.updateTopBar();
    }

    @Override
    public void showEmptyState() {
        mode = FavoriteAddressMode.ADDRESSES_LIST;
        view.setSearchViewsVisible(false);
        showList();
    }

    @Override
    public FavoriteAddressMode getFavoriteDetails() {
        return mode;
    }

    @Override
    public void attachView(FavoriteAddressView view) {
        this.view = view;
        view.setBackClickHandler(() -> {
            if (callbacks != null) {
                callbacks.call();
            }
            return Unit.INSTANCE;
        });
        view.setOpenSearchClickHandler(() -> {
            editedAddress = null;
            showFavorite(FavoriteAddressMode.SEARCH_MANUAL);
            return Unit.INSTANCE;
        });
        view.setHideSearchClickHandler(() -> {
            hideProgress();
            return Unit.INSTANCE;
        });
        view.setShowMapClickHandler(() -> {
            showFavorite(FavoriteAddressMode.SEARCH_ON_MAP);
            return Unit.INSTANCE;
        });
        view.setRecentItemListener(position -> {
            if (position != null && position >= 0 && position < addresses.size()) {
                edit(addresses.get(position));
            }
            return Unit.INSTANCE;
        });
        view.setDoneClickHandler(() -> {
            save();
            return Unit.INSTANCE;
        });
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add));
        view.setActionButtonClickHandler(() -> {
            save();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    private void showList() {
        if (view == null) {
            return;
        }
        if (addresses.isEmpty()) {
            view.hideSuggestions();
            view.setActionButtonVisible(false);
            view.showMessage(context.getString(R.string.favorite_address_label),
                    context.getString(R.string.favorite_addr_activity_empty_list_msg));
            return;
        }
        List<AddressBeforeCreating> items = new ArrayList<>();
        for (HistoryAddress address : addresses) {
            items.add(new AddressBeforeCreating(nameOf(address)));
        }
        view.setSuggestedAddresses(items);
        view.showSuggestions(items);
    }

    private void edit(HistoryAddress address) {
        editedAddress = address;
        view.fillAddressFields(address.getSubtitle(), address.getName(), address.getTitle(),
                address.getEntranceNumber(), null, null,
                address.getSubtitle() != null, false, true);
        showFavorite(FavoriteAddressMode.EDIT_ADDRESS);
    }

    /** Puts the edited or new address into the list and saves the list on the server. */
    private void save() {
        String title = view.getAddressText();
        if (title == null || title.trim().isEmpty()) {
            view.focusAddressField();
            return;
        }
        List<Object> toSave = new ArrayList<>();
        for (HistoryAddress address : addresses) {
            if (address != editedAddress) {
                toSave.add(address);
            }
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        if (editedAddress != null) {
            saved.put("id", editedAddress.getId());
            saved.put("name", editedAddress.getName());
            saved.put("subtitle", editedAddress.getSubtitle());
            saved.put("entrance", editedAddress.getEntranceNumber());
            saved.put("lat", editedAddress.getLatitude());
            saved.put("lon", editedAddress.getLongitude());
        }
        saved.put("title", title.trim());
        toSave.add(saved);
        view.setLoadingVisible(true);
        disposables.add(savedAddressesProvider.saveAddresses(toSave)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    changed = true;
                    editedAddress = null;
                    view.setLoadingVisible(false);
                    view.hideKeyboard();
                    showFavorite(FavoriteAddressMode.ADDRESSES_LIST);
                    refresh();
                    if (callbacks != null) {
                        callbacks.onSaved();
                    }
                }, e -> {
                    view.setLoadingVisible(false);
                    errorLogger.onError(e);
                }));
    }

    private static String nameOf(HistoryAddress address) {
        String name = address.getName();
        return name == null || name.isEmpty() ? String.valueOf(address.getTitle()) : name;
    }
}
