/*
 * Declares the screen contract that a caller drives in two phases. First it registers handlers
 * through the set...Handler and set...Listener methods. Then it issues show, hide, fill and clear
 * calls for the search views, suggestions, map, keyboard, dialogs and action button. Handlers are
 * Kotlin Function0 and Function1 types, so a Java lambda passed to them must return Unit.INSTANCE.
 * Several getters return the underlying Android Views and the top bar, so callers can act on them
 * directly. Address data comes in as AddressBeforeCreating lists and goes back out through
 * AddressCreatedCallback.
 */
package app.favorite.inject;

import app.backpress.Callback;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import storage.ClientInfoStorage;

public interface FavoriteAddressView {
    View getBackgroundView();

    void setBackClickHandler(Function0<Unit> backClickHandler);

    void setRecentItemListener(Function1<? super Integer, Unit> recentItemListener);

    void setShowMapClickHandler(Function0<Unit> showMapClickHandler);

    void setOpenSearchClickHandler(Function0<Unit> openSearchClickHandler);

    void setHideSearchClickHandler(Function0<Unit> hideSearchClickHandler);

    void setAddressChangeListener(FavoriteAddressEditTextView.AddressRemoveListener listener);

    void setDoneClickHandler(Function0<Unit> doneClickHandler);

    /**
     * The two listeners are separate Kotlin functions that each receive an Integer, and both are
     * registered in one call.
     */
    void setMapMoveHandlers(Function1<? super Integer, Unit> startListener, Function1<? super Integer, Unit> stopListener);

    void showSearchViews();

    void hideSearchViews();

    void setSearchViewsVisible(boolean visible);

    void focusAddressField();

    void hideKeyboard();

    void clearSearchFields();

    void requestNameFocus();

    View getNameEditView();

    /**
     * All four callbacks are set together and each receives a String, in the order name, address,
     * entrance, comment. Replacing any one of them means passing all four again.
     */
    void setFieldListeners(Function1<? super String, Unit> onNameClick,
                           Function1<? super String, Unit> onAddressClick,
                           Function1<? super String, Unit> onEntranceClick,
                           Function1<? super String, Unit> onCommentClick);

    TopBarView getTopBar();

    /**
     * onConfirm is the only action this signature accepts; hideConfirmDialog is the matching call
     * that closes the dialog.
     */
    void showConfirmDialog(String title, String message, Function0<Unit> onConfirm);

    void moveMapTo(MapGeoPosition position, boolean messageMarker);

    /**
     * The map listener and the AddressCreatedCallback are passed together; the callback's single
     * method receives an AddressBeforeCreating.
     */
    void showAddressOnMap(AbstractMapView.MapListener mapListener, AddressCreatedCallback onAddressCreated);

    void setMapTouchListener(MapViewTouchableLayer.MapTouchListener listener);

    void setMapVisible(boolean visible);

    void showMessage(String title, String message);

    void setActionButtonText(String text);

    void setActionButtonVisible(boolean visible);

    void setActionButtonClickHandler(Function0<Unit> handler);

    void updateTopBar();

    void setAddressSelectedHandler(Function1<? super MotionEvent, Unit> handler);

    void setScrollEventHandler(Function0<Unit> handler);

    void setSearchEnabled(boolean enabled);

    void setDragInAction(boolean inAction);

    void showSuggestions(List<AddressBeforeCreating> suggestions);

    void hideSuggestions();

    View getSearchFields();

    String getAddressText();

    void hideBackground();

    /**
     * Takes six strings and then three booleans, all positional. Swapping showSubtitle,
     * showDriverComment and updateAddressText compiles without error, so the argument order must
     * be kept.
     */
    void fillAddressFields(String subtitle,
                           String name,
                           String source,
                           String entrance,
                           String driverComment,
                           String roomNumber,
                           boolean showSubtitle,
                           boolean showDriverComment,
                           boolean updateAddressText);

    void hideMap();

    void hideMapMarker();

    void clearAddressText();

    void clearMap();

    void setLoadingVisible(boolean visible);

    void dispatchMapTouch(MotionEvent event);

    void showKeyboard();

    void setTopBarTitle(String title);

    void setNameEditable(boolean editable);

    void setCanGeocodeFromMapPosition(boolean canGeocode);

    /**
     * The Callback type here comes from app.backpress, not from an Android package.
     */
    void showAddressType(Callback callback);

    void setSuggestedAddresses(List<AddressBeforeCreating> suggestedAddresses);

    View getMapView2();

    /**
     * Returns a ClientInfoStorage typed to String, not a plain String value.
     */
    ClientInfoStorage<String> getAddressChangeObservable();

    void dismiss();

    /** Makes the suggestions panel take touches (the list scrolls as a whole). */
    void showProgress();

    View getSearchEditView();

    void hideConfirmDialog();
}
