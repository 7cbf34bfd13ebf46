/*
 * Runs the favourite addresses screen as a set of modes: showFavorite switches between the list, a
 * new address searched by text, the map and the edit form, and saveForm merges the form into the
 * held list. Both saving a form and deleting an entry send the whole list to the server, then
 * return to the list and read it back through refresh. The held addresses, the edited address, the
 * chosen suggestion and the typed name and entrance are shared state that the form methods set,
 * read and reset. attachView wires every view handler and the search stream, and has to come
 * before the other calls.
 */
package com.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.analytics.Analytics;
import app.favorite.inject.FavoriteAddressMode;
import app.favorite.inject.FavoriteAddressView;
import app.favorite.model.RoutePointFocus;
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

    /**
     * Public so the application component can fill them; this happens in the constructor.
     */
    public Analytics analytics;
    public FeatureFlags featureFlags;
    public ErrorLogger errorLogger;
    public OrderFacade orderFacade;
    public SavedAddressesProvider savedAddressesProvider;
    public JaldaToOrderManager jaldaToOrderManager;
    public LocationProvider locationProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last list read by refresh, in server order or sorted; positions coming from the view
     * index into it.
     */
    private final List<HistoryAddress> addresses = new ArrayList<>();
    private FavoriteAddressView view;
    private Callbacks callbacks;
    /**
     * Starts on the list; showFavorite and showEmptyState change it, and a reached favourites
     * limit puts it back to the list.
     */
    private FavoriteAddressMode mode = FavoriteAddressMode.ADDRESSES_LIST;
    /** The address open for editing; null while a new one is being added. */
    private HistoryAddress editedAddress;
    /** The addresses found for the text typed, and the one chosen among them for the form. */
    private final List<SuggestedAddress> suggestions = new ArrayList<>();
    private SuggestedAddress chosen;
    /** The form's name and entrance as typed. */
    private String name;
    private String entrance;
    /**
     * Set after a successful save and not reset here, so isEditMode reports whether this screen
     * saved anything.
     */
    private boolean changed;
    /**
     * Gates the search stream: typed text is searched only while this is true.
     */
    private boolean searchShown;
    /**
     * Set when the limit or save-error dialog opens, cleared by onBackPressed.
     */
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
            view.setSearchEnabled(true);
        }
    }

    /** List order follows the server only while the screen is in front. */
    @Override
    public void setSortingEnabled(boolean enabled) {
        sortingEnabled = enabled;
        // Turning sorting on while the list is shown re-reads it at once so the new order appears;
        // turning it off waits for the next refresh.
        if (enabled && mode == FavoriteAddressMode.ADDRESSES_LIST && view != null) {
            refresh();
        }
    }

    /** Closes the open search. */
    @Override
    public void hideProgress() {
        searchShown = false;
        // Closing the search keeps the suggestions and the chosen address.
        view.setSearchViewsVisible(false);
        hideKeyboard();
    }

    /** Leaves the map and goes back to what was shown before it. */
    @Override
    public void finish() {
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
        // Shortcuts are taken from the top of the list, up to the launcher's per-activity limit;
        // an address without an id is skipped but still uses one of the slots. Example: limit 4,
        // and the second of five addresses has no id, gives three shortcuts.
        int max = Math.min(addresses.size(), shortcutManager.getMaxShortcutCountPerActivity());
        for (int i = 0; i < max; i++) {
            HistoryAddress address = addresses.get(i);
            if (address.getId() == null) {
                continue;
            }
            String label = nameOf(address);
            Intent intent = callbacks.createEditIntent(address.getId());
            // The prefixed id keys each shortcut; setDynamicShortcuts replaces the whole earlier
            // set with this one.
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
        disposables.add(savedAddressesProvider.getSavedAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // The held list is replaced as a whole; a null result leaves it empty.
                    addresses.clear();
                    if (list != null) {
                        addresses.addAll(list);
                    }
                    // Sorted with the address comparator only while sorting is on; otherwise the
                    // server's order stays.
                    if (sortingEnabled) {
                        addresses.sort(new HistoryAddress.AddressComparator());
                    }
                    // The view is redrawn only on the list page, so a refresh while editing does
                    // not replace the open form.
                    if (mode == FavoriteAddressMode.ADDRESSES_LIST) {
                        showList();
                    }
                }, e -> {
                    // A failed read keeps the addresses held before and logs the error.
                    view.setSearchEnabled(false);
                    errorLogger.onError(e);
                }));
    }

    @Override
    public void showFavorite(FavoriteAddressMode favoriteAddressMode) {
        mode = favoriteAddressMode;
        switch (favoriteAddressMode) {
            case ADDRESSES_LIST:
                editedAddress = null;
                chosen = null;
                searchShown = false;
                view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses));
                showList();
                break;
            case SEARCH_MANUAL:
                // The limit applies only while no address is being edited, and a limit of zero or
                // less means no limit. Example: limit 10 with 10 saved shows a dialog and stays on
                // the list instead of opening the search.
                if (editedAddress == null && addresses.size() >= savedAddressesProvider.getFavoritesLimit()
                        && savedAddressesProvider.getFavoritesLimit() > 0) {
                    mode = FavoriteAddressMode.ADDRESSES_LIST;
                    confirmShown = true;
                    view.showConfirmDialog(context.getString(R.string.favorite_addr_activity_limit_reached_error_msg), null, null);
                    // Returning here also skips the top bar update at the end.
                    return;
                }
                // A new address starts from an empty form with nothing chosen.
                chosen = null;
                name = "";
                entrance = null;
                view.setTopBarTitle(context.getString(R.string.favorite_addr_activity_new_addr_title));
                showForm(null, null);
                openSearch();
                break;
            case SEARCH_ON_MAP:
                // The map closes the search; finish only hides the map again.
                searchShown = false;
                view.hideMapMarker();
                view.setMapVisible(true);
                break;
            case EDIT_ADDRESS:
                // editedAddress has to be set before this mode, as the list's open handler does.
                view.setTopBarTitle(nameOf(editedAddress));
                showForm(editedAddress.getTitle(), editedAddress.getSubtitle());
                break;
        }
        view.updateTopBar();
    }

    @Override
    public void showEmptyState() {
        mode = FavoriteAddressMode.ADDRESSES_LIST;
        showList();
    }

    @Override
    public FavoriteAddressMode getFavoriteDetails() {
        return mode;
    }

    @Override
    public void attachView(FavoriteAddressView view) {
        this.view = view;
        view.showAddressType(() -> {
            if (callbacks != null) {
                callbacks.call();
            }
        });
        view.setOpenSearchClickHandler(() -> {
            openSearch();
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
        // The first handler opens the tapped address for editing and copies its name and entrance
        // into the form; the second deletes one by saving the list without it.
        view.setMapMoveHandlers(position -> {
            editedAddress = addresses.get(position);
            chosen = null;
            name = editedAddress.getName();
            entrance = editedAddress.getEntranceNumber();
            showFavorite(FavoriteAddressMode.EDIT_ADDRESS);
            return Unit.INSTANCE;
        }, position -> {
            List<Object> rest = new ArrayList<>(addresses);
            // The int cast picks remove by index rather than remove of an equal object.
            rest.remove((int) position);
            save(rest);
            return Unit.INSTANCE;
        });
        view.setRecentItemListener(position -> {
            // Taps outside the current suggestions, as after a new search replaced them, are
            // ignored.
            if (position != null && position >= 0 && position < suggestions.size()) {
                choose(suggestions.get(position));
            }
            return Unit.INSTANCE;
        });
        view.setFieldListeners(text -> {
            name = text;
            return Unit.INSTANCE;
        }, text -> {
            entrance = text;
            return Unit.INSTANCE;
        }, null, null);
        // Text is searched only while the search is open and at least three characters long after
        // trimming; switchMapSingle drops a search still running when newer text arrives, and a
        // failed search logs and yields no suggestions instead of ending the stream. Example: " ab
        // " is ignored, "abc" is searched.
        disposables.add(view.getAddressChangeObservable()
                .filter(text -> searchShown && text.trim().length() >= 3)
                .switchMapSingle(text -> featureFlags.searchAddress(text.trim(), null, RoutePointFocus.DEPARTURE, null)
                        .subscribeOn(Schedulers.io())
                        .onErrorReturn(e -> {
                            errorLogger.onError(e);
                            return new ArrayList<>();
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSuggestions, errorLogger::onError));
        view.setActionButtonClickHandler(() -> {
            // The one action button adds on the list page and saves the form on every other page.
            if (mode == FavoriteAddressMode.ADDRESSES_LIST) {
                showFavorite(FavoriteAddressMode.SEARCH_MANUAL);
            } else {
                saveForm();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    /** The list with its Add button; a new client's empty list says there is nothing yet. */
    private void showList() {
        if (view == null) {
            return;
        }
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add));
        view.setActionButtonVisible(true);
        // With no addresses the list is not set and the background is hidden; the Add button stays
        // visible.
        if (addresses.isEmpty()) {
            view.hideBackground();
            return;
        }
        List<AddressBeforeCreating> items = new ArrayList<>();
        for (HistoryAddress address : addresses) {
            items.add(new AddressBeforeCreating(address));
        }
        view.setSuggestedAddresses(items);
    }

    /** The form of one address: its name, the address (a tap searches another) and its entrance. */
    private void showForm(String title, String subtitle) {
        // The form shows the held name and entrance, so they survive a change of address.
        view.fillAddressFields(title, subtitle, name, entrance, null, null, true, false, false);
        view.setSearchViewsVisible(searchShown);
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_save));
    }

    private void openSearch() {
        searchShown = true;
        // Old suggestions are cleared so a tap on a stale row cannot choose one.
        suggestions.clear();
        view.showSuggestions(new ArrayList<>());
        view.setSearchViewsVisible(true);
        view.showMessage("", null);
        showKeyboard();
    }

    private void showSuggestions(List<SuggestedAddress> found) {
        suggestions.clear();
        suggestions.addAll(found);
        List<AddressBeforeCreating> items = new ArrayList<>();
        for (SuggestedAddress address : found) {
            items.add(new AddressBeforeCreating(address));
        }
        view.showSuggestions(items);
    }

    /** A found address becomes the form's address. */
    private void choose(SuggestedAddress address) {
        // Choosing closes the search; the name and entrance typed so far stay.
        chosen = address;
        searchShown = false;
        hideKeyboard();
        showForm(address.getTitle(), address.getSubtitle());
    }

    /** The address of the form (new, or the edited one changed) goes into the list, which is saved. */
    private void saveForm() {
        // With nothing chosen and nothing edited there is no address yet, so saving reopens the
        // search instead.
        if (chosen == null && editedAddress == null) {
            openSearch();
            return;
        }
        List<Object> toSave = new ArrayList<>();
        int editedIndex = -1;
        // The edited address is left out and its index kept, so the new entry takes its place; a
        // new address goes at the end. Example: editing the second of three gives index 1, and the
        // saved list keeps that order.
        for (HistoryAddress address : addresses) {
            if (isEdited(address)) {
                editedIndex = toSave.size();
            } else {
                toSave.add(address);
            }
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        if (editedAddress != null) {
            // Only an edit carries the id of the address it replaces.
            saved.put("id", editedAddress.getId());
        }
        // A blank or whitespace-only name or entrance is sent as null; any other is trimmed.
        saved.put("name", name == null || name.trim().isEmpty() ? null : name.trim());
        saved.put("entrance", entrance == null || entrance.trim().isEmpty() ? null : entrance.trim());
        if (chosen != null) {
            saved.put("title", chosen.getTitle());
            saved.put("subtitle", chosen.getSubtitle());
            // A chosen address gives its clean city, or its city when the clean city is missing.
            saved.put("clean_city", chosen.getCleanCity() != null ? chosen.getCleanCity() : chosen.getCity());
            saved.put("lat", chosen.getLatitude());
            saved.put("lon", chosen.getLongitude());
        } else {
            // Without a new choice the edited address keeps its own place text and coordinates.
            saved.put("title", editedAddress.getTitle());
            saved.put("subtitle", editedAddress.getSubtitle());
            saved.put("clean_city", editedAddress.getCleanCity());
            saved.put("lat", editedAddress.getLatitude());
            saved.put("lon", editedAddress.getLongitude());
        }
        toSave.add(editedIndex >= 0 ? editedIndex : toSave.size(), saved);
        save(toSave);
    }

    /** Replaces the saved addresses on the server with these, then shows the list again. */
    private void save(List<Object> toSave) {
        view.setSearchEnabled(true);
        disposables.add(savedAddressesProvider.saveAddresses(toSave)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // After success the changed flag is set, the page returns to the list and the
                    // list is read back from the server, then the callbacks hear of the save.
                    changed = true;
                    hideKeyboard();
                    showFavorite(FavoriteAddressMode.ADDRESSES_LIST);
                    refresh();
                    if (callbacks != null) {
                        callbacks.onSaved();
                    }
                }, e -> {
                    // A failed save opens an error dialog and leaves the held list and the page as
                    // they were.
                    view.setSearchEnabled(false);
                    confirmShown = true;
                    view.showConfirmDialog(context.getString(R.string.favorite_addr_activity_save_error_msg), null, null);
                    errorLogger.onError(e);
                }));
    }

    private boolean isEdited(HistoryAddress address) {
        if (editedAddress == null) {
            return false;
        }
        // Matches by reference, or by id when the edited address has one, so a copy of the same
        // address read by a later refresh still counts.
        return address == editedAddress
                || (editedAddress.getId() != null && Objects.equals(editedAddress.getId(), address.getId()));
    }

    private static String nameOf(HistoryAddress address) {
        String name = address.getName();
        // An empty or missing name falls back to the title.
        return name == null || name.isEmpty() ? String.valueOf(address.getTitle()) : name;
    }
}
