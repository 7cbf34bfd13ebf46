/*
 * Declares what the order-state screen asks of its map view: the map and its markers, the pin, the
 * order being created or edited, the sliding panels for crew types, transporter info, comments,
 * addresses and cancel reasons, and the action, finish and call buttons. Many members are default
 * methods that only rename another member, so several names lead to one implementation; for
 * example, switchView, switchContent and replaceContent all end in switchViews. The is… mode
 * queries all read getDisplayMode, so their answers follow whatever that returns. Defaults fills
 * an omitted finish-click handler with null before forwarding.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state;

import android.view.MotionEvent;
import android.view.View;

import app.bundle.views.BundleCrewsView;
import app.bundle.views.BundleDetailView;
import app.bundle.views.CrewTypeSelectView;
import markers.MapMarker;
import app.favorite.model.MarkersDisplayingType;
import app.favorite.model.RoutePointFocus;
import app.injection.BundleControlView;
import app.injection.SpecialOrderView;
import app.jaldato.CommentView;
import app.jaldato.RequirementsView;

import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import cancelreason.CancelReasonView;
import details.OrderDetailsView;
import orderpanel.OrderControlsView;
import questiondialog.NumberQuestionDialog;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * View, отвечающий за взаимодействие с картой и экранами управления поездкой.
 */
public interface BundleSimpleStateMapView {

    View getTopView ();

    View getMainContainer();

    View getAllContainerView();

    View getAttributeView();

    View getAttachedView();

    View getBundleSelectView();

    View getSelectCrewTypeView();

    View getTransporterView();

    View getAddressesView();

    View getDetailView();

    View getCommentView();

    AbstractMapView getMap();

    int getControlsHeight();

    void showOrderOnMap(MapGeoPosition position, JaldaToOrder2 order);

    void setMapLayer(AbstractMapView.MapListener mapListener, MapViewTouchableLayer.MapTouchListener mapTouchListener, boolean disableZoom);

    void clearMap();

    void setEditedOrder(JaldaToOrder2 editedOrder);

    JaldaToOrder2 getEditedOrder();

    void showOrderForm();
    void hideDetails();
    void onMapTouch(MotionEvent ev);

    void showEditedOrder(JaldaToOrder2 editableOrder, SpecialOrderView.OrderMode orderMode);

    void clearEditedOrder();

    void showCreateButton();

    void clearOrder();

    void setCreatedOrder(JaldaToOrder2 order);

    boolean isFormVisible();

    void setEnableGpsBlock(boolean enabled);

    void setDisplayMode(SpecialOrderView.OrderMode mode);

    boolean isMapReady();

    SpecialOrderView.OrderMode getDisplayMode();

    void clearCityInfo();

    void hideCommentView();
    void setMarkers(HashMap markers);
    void setMapMarkersDisplayingType(MarkersDisplayingType markersType);

    /**
     * There are two setControlsVisible overloads. This one also takes the crew-select visibility,
     * while the single-argument one takes an animation flag, so a call with one boolean always
     * reaches the latter.
     */
    void setControlsVisible(boolean visible, boolean crewSelectVisible);
    void setGpsEnabled(boolean enabled);
    void setFinishButtonState(boolean enabled, Function0 onFinishClick);
    void setGeoFinishButtonState(boolean state, Function0 handler);
    void showOrderPreview(JaldaToOrder2 jaldaToOrderModel, List attrs, BundleControlView.Listener listener);
    void setMapUserInteractionEnabled(boolean isEnabled);
    void setBlockEnabled(boolean enabled);
    void setBlockVisible(boolean visible);
    void setCityInfoListener(MapMarker animationSession);
    void showSpecialOrder(CancelReasonActions requirementsMap, Function0<JaldaToOrder2> actionHandler);
    void showCityInfo(CityInfo cityInfo);
    boolean isCrewSelected();
    void setPinState(boolean selected);
    void showDetails();

    void hideAttachedView();


    boolean isOrderActive();
    boolean isJaldaTo();
    void showOrderList(ArrayList ordersList, int position);
    void hideSpecialOrder();
    void setCommentEnabled(boolean enabled);
    void showOrderForm(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode, BundleCrewsView.Listener listener, CrewTypeSelectView.ScrollListener scrollListener, TransporterInfoView.TransporterInfoListener transporterInfoListener, RequirementsView.RequirementsListener requirementsListener, CommentView.CommentListener commentListener, CancelReasonView.CancelReasonListener cancelListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int overlap);
    void setPinVisible(boolean pinVisible, boolean addMargin);
    boolean isPinShown();
    void setUserInteracted(boolean userInteracted);
    boolean isUserInteracted();
    void setCityListener(CancelReasonActions cancelReasonActions);
    void clearSelection();
    void setActionButtonClickHandler(Function0<Unit> handler);
    void setCreatedSpecialOrder(JaldaToOrder2 jaldaToOrder2);
    void showMessage(boolean showOrder, String message, Function0 handler);
    /**
     * The handler receives an Integer and a CrewInfo and must return Unit, so a Java lambda passed
     * here has to return Unit.INSTANCE.
     */
    void setCrewSelectHandlers(Function2<Integer, CrewInfo, Unit> action);
    void showLoading();
    void hideLoading();
    boolean isLoading();
    /**
     * The boxed Integer containerId admits null, so implementations must check it before unboxing.
     */
    void showCrewSelect(View oldView, View newView, Integer containerId, Function0 handler);
    void resetOrder();
    void showAttachedView();

    void setLastMapPosition(MapGeoPosition lastGeo);

    boolean isEnabled();
    boolean isDetailsShown();

    // What the map view (app.bundle.simplestate.BundleSimpleStateView) offers besides the above.
    void showControls();
    void cancelAddressSubscription();
    void subscribeAddressUpdates();
    void refreshMap();
    void centerMap();
    void setControlsVisible(boolean animated);
    void updateToOrderState(JaldaToOrder2 order);
    void showEditPosition(MapGeoPosition position, JaldaToOrder2 order);
    void setActionButtonEnabled(boolean enabled);
    void setActionButtonVisible(boolean visible, String text, Function0<Unit> handler);
    void setBottomViewActive(boolean active);
    void showTopView();
    void setCreateButtonClickHandler(boolean isEnabled, Function0<Unit> handler);
    void setInteractiveLayerVisible(boolean visible, boolean animated);
    void setOrderRequirementsActive(boolean active);
    void setContentScrollable(boolean scrollableUp, boolean scrollableDown);
    void enableFinishButton();
    void disableFinishButton();
    void setFinishButtonVisible(boolean visible, Function0<Unit> handler);
    void showPinForEditedOrder();
    void showPin();
    void onGeocodingFinished();
    void switchViews(View oldView, View newView, Integer containerId, Function0<Unit> endHandler);
    void reset();
    void resetScroll();
    void hideSoftInput();
    void onMapPositionChanged(MapGeoPosition position);
    void onRoutePointFocused(RoutePointFocus focus);
    void onCityChanged(CityInfo city);
    void showOrderUpdate(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode);
    void showCrewTypeList(ArrayList<?> crewTypes, int selectionIndex);
    void showBundleList(HashMap<?, ?> bundles);
    void showBottomView(JaldaToOrder2 order, List<?> types, BundleControlView.Listener listener);
    boolean isTariffsListVisible();
    boolean isCancelReasonsVisible();
    boolean isOrderLayerVisible();
    boolean isCrewTypeSelectVisible();
    boolean isTransporterInfoVisible();
    boolean isCommentVisible();
    boolean isAddressesVisible();
    boolean isBundleSelectVisible();
    void refresh();
    void showOrderView(JaldaToOrder2 orderState, SpecialOrderView.OrderMode orderMode, BundleDetailView.Listener detailListener, CrewTypeSelectView.ScrollListener crewTypeListener, TransporterInfoView.TransporterInfoListener infoListener, RequirementsView.RequirementsListener statusListener, CommentView.CommentListener listener, CancelReasonView.CancelReasonListener reasonsListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int dragAnchor);
    void handleOrderInfoTap();

    // Panel and map requests the state presenter makes on the map view.
    void setHeaderState(boolean visible, boolean animated);
    void resize(boolean animate, boolean refresh);
    void setExpanded(boolean expanded);
    void toggleMap(boolean visible, boolean animated);
    void updateControlsState(boolean visible, boolean animated);
    void showBottomPanel(boolean flapVisible, boolean animated);
    void hideBottomPanel();
    void resetCancelState();
    void setCancelButtonEnabled(boolean enabled);
    void onPanelSlide();
    void onCameraMoved();
    void setCallEnabled(boolean enabled);
    void hideAllViews();
    void setSelectedCrew(CrewInfo crew);
    void prepareExpand();
    boolean isAutoSearchVisible();
    void onTransporterStateChanged(boolean visible, boolean animate);
    void setExpandedMode(boolean expanded, CommentView.CommentListener listener);
    void bindOrder(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode, CrewTypeSelectView.ScrollListener crewTypeListener, OrderControlsView.Listener controlsListener, TransporterInfoView.TransporterInfoListener transporterInfoListener, RequirementsView.RequirementsListener requirementsListener, CommentView.CommentListener commentListener, CancelReasonView.CancelReasonListener cancelListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int controlsHeight);
    /**
     * This differs from the ten-argument showOrder default in two ways: its detail listener is an
     * OrderDetailsView.Listener, and it takes a NumberQuestionDialog.Listener where that one takes
     * a comment listener. The listener types alone decide which of the two runs.
     */
    void showOrder(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode, OrderDetailsView.Listener detailsListener, CrewTypeSelectView.ScrollListener crewTypeListener, TransporterInfoView.TransporterInfoListener transporterInfoListener, RequirementsView.RequirementsListener requirementsListener, NumberQuestionDialog.Listener durationListener, CancelReasonView.CancelReasonListener cancelListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int dragAnchor);
    /**
     * Takes the same listeners as the abstract showOrderForm, but with the cancel listener before
     * the comment listener. It swaps those two back and forwards the rest unchanged, so a caller
     * may use either order and still reach the one implementation.
     */
    default void showOrderForm(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode, BundleCrewsView.Listener listener, CrewTypeSelectView.ScrollListener scrollListener, TransporterInfoView.TransporterInfoListener transporterInfoListener, RequirementsView.RequirementsListener requirementsListener, CancelReasonView.CancelReasonListener cancelListener, CommentView.CommentListener commentListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int overlap) {
        showOrderForm(order, orderMode, listener, scrollListener, transporterInfoListener, requirementsListener, commentListener, cancelListener, addressesListener, overlap);
    }
    /**
     * resetContent is only another name for reset.
     */
    default void resetContent() {
        reset();
    }
    /**
     * Forwards to updateControlsState, not to either setControlsVisible overload.
     */
    default void setControlsState(boolean visible, boolean animated) {
        updateControlsState(visible, animated);
    }
    /**
     * Hands the crews map unchanged to showBundleList.
     */
    default void showCrews(HashMap<?, ?> crews) {
        showBundleList(crews);
    }
    /**
     * Always passes animated as false, so controls shown or hidden through this name switch
     * without animation.
     */
    default void setMapControlsVisible(boolean visible) {
        setInteractiveLayerVisible(visible, false);
    }
    /**
     * Only passes the position to setLastMapPosition; this default does nothing else.
     */
    default void showMapPosition(MapGeoPosition position) {
        setLastMapPosition(position);
    }
    /**
     * A location request only shows the pin through showPin; this default starts no location
     * lookup.
     */
    default void onLocationRequested() {
        showPin();
    }
    /**
     * Finishing a load hides the loading indicator through hideLoading.
     */
    default void onLoadFinished() {
        hideLoading();
    }
    /**
     * The selected marker is handed over as the city-info listener; nothing else is done here.
     */
    default void onMarkerSelected(MapMarker marker) {
        setCityInfoListener(marker);
    }
    /**
     * A camera that stops moving is passed on as onGeocodingFinished, with nothing else done.
     */
    default void onCameraIdle() {
        onGeocodingFinished();
    }
    /**
     * Touch events reach the implementation through onMapTouch.
     */
    default void onDispatchEvent(MotionEvent event) {
        onMapTouch(event);
    }
    /**
     * Forwards position and order unchanged to showEditPosition.
     */
    default void setCreatedSpecialOrderPosition(MapGeoPosition position, JaldaToOrder2 order) {
        showEditPosition(position, order);
    }
    /**
     * Passes both scroll flags, in the same order, to setContentScrollable.
     */
    default void onScrollChanged(boolean scrollableUp, boolean scrollableDown) {
        setContentScrollable(scrollableUp, scrollableDown);
    }
    /**
     * The confirm-address button is the finish button: both arguments go to
     * setFinishButtonVisible.
     */
    default void showConfirmAddressButton(boolean visible, Function0<Unit> handler) {
        setFinishButtonVisible(visible, handler);
    }
    /**
     * Inverts its flag: setCallBackPending(true) calls setCallEnabled(false), and false enables
     * calling again.
     */
    default void setCallBackPending(boolean pending) {
        setCallEnabled(!pending);
    }
    /**
     * Unlike setCallBackPending, this passes the flag through unchanged.
     */
    default void setCallButtonsEnabled(boolean enabled) {
        setCallEnabled(enabled);
    }
    /**
     * containerId, which may be null, is passed to switchViews as it is, so any null handling lies
     * with the implementation of switchViews.
     */
    default void replaceContent(View oldView, View newView, Integer containerId, Function0<Unit> endHandler) {
        switchViews(oldView, newView, containerId, endHandler);
    }
    /**
     * Forwards all three arguments unchanged to showBottomView.
     */
    default void showActionButtons(JaldaToOrder2 order, List<?> types, BundleControlView.Listener listener) {
        showBottomView(order, types, listener);
    }
    /**
     * Does the same forwarding as showActionButtons, under the presenter's name.
     */
    default void setOrderActions(JaldaToOrder2 order, List<?> types, BundleControlView.Listener listener) {
        showBottomView(order, types, listener);
    }
    void showRefreshButton(boolean visible, Function0<Unit> handler);
    default void onDetailViewShown() {
        showDetails();
    }
    /**
     * This one-argument refreshOrder goes to updateToOrderState, whereas the no-argument
     * refreshOrder calls refresh; adding or dropping the order changes which method runs.
     */
    default void refreshOrder(JaldaToOrder2 order) {
        updateToOrderState(order);
    }
    /**
     * Goes through isCrewSelect, so it is true only when getDisplayMode returns CREW_SELECT.
     */
    default boolean isConfirmationRequired() {
        return isCrewSelect();
    }
    /**
     * Likewise, this is true only for display mode CREW_TYPE_SELECT.
     */
    default boolean isGroupSelection() {
        return isCrewTypeSelect();
    }

    // The same requests under the names the presenter uses for them.
    default void switchView(View oldView, View newView, Integer containerId, Function0<Unit> endHandler) {
        // switchView and switchContent both forward their arguments unchanged to switchViews.
        switchViews(oldView, newView, containerId, endHandler);
    }
    default void switchContent(View oldView, View newView, Integer containerId, Function0<Unit> endHandler) {
        switchViews(oldView, newView, containerId, endHandler);
    }
    /**
     * Always makes the button visible first and then applies enabled, so a disabled button is
     * still shown. For example, setActionButton(false, "OK", h) calls setActionButtonVisible(true,
     * "OK", h) and then setActionButtonEnabled(false).
     */
    default void setActionButton(boolean enabled, String text, Function0<Unit> handler) {
        setActionButtonVisible(true, text, handler);
        setActionButtonEnabled(enabled);
    }
    default void setLoading(boolean loading) {
        // true calls showLoading and false calls hideLoading. No flag is kept here, so what
        // isLoading reports is up to the implementation.
        if (loading) {
            showLoading();
        } else {
            hideLoading();
        }
    }
    default void clearEditingOrder() {
        clearEditedOrder();
    }
    /**
     * The two-argument form forwards to showOrderUpdate and passes no listeners.
     */
    default void showOrder(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode) {
        showOrderUpdate(order, orderMode);
    }
    /**
     * Taking a BundleDetailView.Listener and a comment listener is what separates this from the
     * abstract ten-argument showOrder. It forwards all ten arguments to showOrderView in the same
     * order.
     */
    default void showOrder(JaldaToOrder2 order, SpecialOrderView.OrderMode orderMode, BundleDetailView.Listener detailListener, CrewTypeSelectView.ScrollListener crewTypeListener, TransporterInfoView.TransporterInfoListener infoListener, RequirementsView.RequirementsListener statusListener, CommentView.CommentListener commentListener, CancelReasonView.CancelReasonListener reasonsListener, MenuComboAddressesView.ComboAddressesListener addressesListener, int dragAnchor) {
        showOrderView(order, orderMode, detailListener, crewTypeListener, infoListener, statusListener, commentListener, reasonsListener, addressesListener, dragAnchor);
    }
    default void hideOrderDetails() {
        hideDetails();
    }
    /**
     * refreshState and the no-argument refreshOrder both end in refresh.
     */
    default void refreshState() {
        refresh();
    }
    default void refreshOrder() {
        refresh();
    }
    /**
     * Reports an order as ready whenever isFormVisible is true; no order fields are checked here.
     */
    default boolean isOrderReady() {
        return isFormVisible();
    }
    /**
     * This query and the next four each forward to the matching is…Visible query of the
     * implementation.
     */
    default boolean isCommentPanelOpen() {
        return isCommentVisible();
    }
    default boolean isTransporterPanelOpen() {
        return isTransporterInfoVisible();
    }
    default boolean isAddressesPanelOpen() {
        return isAddressesVisible();
    }
    default boolean isBundleSelectPanelOpen() {
        return isBundleSelectVisible();
    }
    default boolean isCrewTypePanelOpen() {
        return isCrewTypeSelectVisible();
    }
    /**
     * Unlike the other panel queries, this one checks the display mode (ATTRS_INFO) through
     * isAttributesInfo rather than a visibility query.
     */
    default boolean isAttributesPanelOpen() {
        return isAttributesInfo();
    }
    /**
     * Each mode query compares getDisplayMode with one enum constant by identity. If
     * getDisplayMode returns null, every one of these queries returns false.
     */
    default boolean isAttributesInfo() {
        return getDisplayMode() == SpecialOrderView.OrderMode.ATTRS_INFO;
    }
    default boolean isPartnerInfo() {
        return getDisplayMode() == SpecialOrderView.OrderMode.PARTNER_INFO;
    }
    default boolean isCommentInfo() {
        return getDisplayMode() == SpecialOrderView.OrderMode.COMMENT_INFO;
    }
    default boolean isCancelReasons() {
        return getDisplayMode() == SpecialOrderView.OrderMode.CANCEL_REASONS;
    }
    default boolean isOrderDetail() {
        return getDisplayMode() == SpecialOrderView.OrderMode.ORDER_DETAIL;
    }
    default boolean isCrewSelect() {
        return getDisplayMode() == SpecialOrderView.OrderMode.CREW_SELECT;
    }
    default boolean isCrewTypeSelect() {
        return getDisplayMode() == SpecialOrderView.OrderMode.CREW_TYPE_SELECT;
    }
    default boolean isSelectingAddressOnMap() {
        return getDisplayMode() == SpecialOrderView.OrderMode.SELECT_ADDR_ON_MAP;
    }
    default boolean isSelectingAddressFromList() {
        return getDisplayMode() == SpecialOrderView.OrderMode.SELECT_ADDR_FROM_LIST;
    }

    /**
     * Holds a helper that lets a caller leave out the finish-click handler of
     * setGeoFinishButtonState.
     */
    public static abstract class Defaults {
        public Defaults() {
        }

        public static void setGeoFinishButtonState(BundleSimpleStateMapView $this, boolean enabled, Function0 onFinishClick, int defaultsMask, Object superCall) {
            // Bit 2 marks onFinishClick as omitted and replaces it with null, so mask 2 forwards
            // setGeoFinishButtonState(enabled, null). enabled is never replaced.
            if ((defaultsMask & 2) != 0) {
                onFinishClick = null;
            }
            // A non-null superCall throws, so the view is reached only when superCall is null.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setGeoFinishButtonState");
            }
            $this.setGeoFinishButtonState(enabled, onFinishClick);
        }
    }
}
