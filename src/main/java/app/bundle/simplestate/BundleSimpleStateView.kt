/*
 * Shows a map with a pin, a header, a draggable order panel and bottom controls, and implements
 * BundleSimpleStateMapView by passing calls on to the map, PinView, SpecialOrderView and
 * BundleControlView. The panel content and the bottom controls are created in code and added to
 * their containers only when an order or controls are first shown. Many calls are dropped while
 * those views are not attached. Touches on the panel go through the listener installed by
 * setCityListener. That listener sends each gesture either to the draggable container, whose own
 * listener drives DragAnimator, or to the panel content. It chooses using the DirectionDetector
 * result and the canDragUp2/canDragDown2 scroll flags. A panel state change is armed by
 * handleOrderInfoTap or prepareExpand, and it is applied once by setControlsVisible(animated) or
 * updateToOrderState.
 */
package app.bundle.simplestate

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.bundle.views.BundleCrewsView
import app.bundle.views.BundleDetailView
import app.bundle.views.CrewTypeSelectView
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions
import cancelreason.CancelReasonView
import details.OrderDetailsView
import orderpanel.OrderControlsView
import questiondialog.NumberQuestionDialog
import app.dialogs.DialogHelper
import app.dialogs.ScreenHeights
import app.favorite.model.RoutePointFocus as AddressType
import app.favorite.model.MarkersDisplayingType
import app.favorite.model.RoutePointFocus
import app.injection.BundleControlView
import app.injection.SpecialOrderView
import app.order.OrderFacade
import app.jaldato.CommentView
import app.jaldato.RequirementsView
import app.theme.JaldaToMapMode
import app.touch.TouchDispatchState
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateMapView
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.animation_utils.DragAnimator
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.PinView
import com.zenrenix.taxophone.view.view.base.BaseCustomView
import com.zenrenix.taxophone.view.view.base.DirectionDetector
import com.zenrenix.taxophone.view.view.base.DirectionDetector.Direction
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import markers.MapMarker
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView
import kotlin.math.abs

/**
 * All layout views are bound in init. The order view, the bottom controls and the crews view are
 * new instances that stay detached until showOrderView, showOrderForm or showBottomView adds them,
 * so most attached-only getters return null or false before that.
 */
class BundleSimpleStateView(context: Context) : BaseCustomView(context), BundleSimpleStateMapView {

    /**
     * Touch layer above the map. setMapLayer gives it a listener and starts it with map
     * interaction off, setMapUserInteractionEnabled turns interaction and long-press on or off
     * together, and setBlockVisible shows or hides it.
     */
    private var interactiveLayer: MapViewTouchableLayer? = null
    private var pinView: PinView? = null
    private var topViewContainer: View? = null
    private var bottomViewContainer: FrameLayout? = null
    /**
     * Null until setMapLayer succeeds. isMapReady reports this, and every map call here is
     * null-safe, so map calls made earlier have no effect.
     */
    private var map: AbstractMapView? = null
    /**
     * Built in bindViews. handleOrderInfoTap chooses its target view and anchor, and the touch
     * listener from showSpecialOrder feeds it events.
     */
    private var dragAnimator: DragAnimator? = null

    /**
     * Raw screen coordinates of the ACTION_DOWN seen by the panel listener. After UP or CANCEL
     * both are set to -1, which isNearStartPoint reads as "no start point".
     */
    private var touchStartY = 0.0f
    private var touchStartX = 0.0f
    /**
     * Created in bindViews and refreshed by refresh() only while attached; no method in this class
     * adds it to a container.
     */
    private var bundleCrewsView: BundleCrewsView? = null

    /**
     * Set to the root view's height by the one-shot layout listener from setupLayoutListener.
     */
    private var containersContainer: View? = null
    private var mapContainer: FrameLayout? = null
    /**
     * Draggable container. Its own touch listener from showSpecialOrder drives the drag animator,
     * and dispatchToDraggable sends it events that arrive on the main panel.
     */
    private var orderContainer: FrameLayout? = null
    /**
     * The panel whose layout height is the drag state: canDragUp and canDragDown compare its
     * layout params height with the expanded height and the content height.
     */
    private var mainViewContainer: InterceptableFrameLayout? = null
    /**
     * Panel content. showOrderView and showOrderForm add it to main_view_container, and almost
     * every content call first checks isAttachedToWindow.
     */
    private var orderView: SpecialOrderView? = null

    /**
     * Both touch listeners pass it every event they handle, after routing. Its callback stores the
     * detected direction in dragDirection.
     */
    private var dragGestureDetector: DirectionDetector? = null
    /**
     * Null before the first detection. The panel listener resets it to NOT_DETECTED on UP or
     * CANCEL, so each gesture starts with no direction.
     */
    private var dragDirection: Direction? = null

    /**
     * True when the panel content can still scroll up (setContentScrollable) or when the panel is
     * expanded (setExpanded). While it is true, canDragUp(false) is false, so an upward swipe on
     * the panel is given to the content, not the drag.
     */
    private var canDragUp2 = false
    /**
     * First check in isTouchAllowed; when false, both listeners stop routing and the panel
     * listener passes every event straight to the content.
     */
    private var touchInputEnabled = true
    /**
     * Collapsed panel height and the input to the expanded-height calculation. It is measured in
     * showBottomView and replaced by the overlap value in showOrderForm.
     */
    private var controlsHeight = 0
    /**
     * One-shot flag armed by handleOrderInfoTap and prepareExpand. setControlsVisible(animated) or
     * updateToOrderState clears it, so whichever runs first applies the change and the other skips
     * its guarded part.
     */
    private var stateChanged = false
    private var canDragDown2 = false
    /**
     * Bottom controls. They join bottom_view_container only in showBottomView, and before that the
     * isAttachedToWindow checks drop most calls to them.
     */
    private var bottomView: BundleControlView? = null

    // Set once the panel content has taken over the current gesture
    private var isDraggingOrderFromDetail = false
    /**
     * Set once moves have been given to the content. On UP or CANCEL it makes the content also get
     * the final event, even when the finger ended far from where it started; then it is cleared.
     */
    private var isDraggingOrder = false
    /**
     * Set on the first MOVE in the draggable listener, so the keyboard is hidden once per gesture.
     * onPanelSlide also sets it, and UP or CANCEL clears it.
     */
    private var dragStarted = false
    private var finishButton: Button? = null

    /**
     * Milliseconds used for header, attached-view and panel fades and for resize.
     */
    private val fastAnimationDuration = 150L
    private val visibleAlpha = 1.0f
    private val invisibleAlpha = 0.0f
    /**
     * Milliseconds for switchViews fades, map toggles and showBottomPanel; switchViews runs two of
     * them one after the other, 300 ms in total.
     */
    private var animationDuration = 150L
    /**
     * Gates MOVE events to the drag animator. setControlsVisible, updateToOrderState, showLoading
     * and onPanelSlide turn it off. DOWN and UP in the draggable listener, hideLoading and
     * setBlockEnabled turn it on again, so a new gesture always starts with moves allowed.
     */
    private var touchEnabled = true

    init {
        // Runs in the constructor, so every bound view and listener exists before any interface
        // method is called.
        setupLayout()
    }

    // Whether the container with the given id holds the view now
    private fun hasChild(containerId: Int?, child: View?): Boolean {
        // Returns false when no id is given or no ViewGroup with that id is found in this view's
        // hierarchy.
        val container = containerId?.let { findViewById<ViewGroup>(it) } ?: return false
        // indexOfChild looks only at direct children, so a view nested deeper counts as absent.
        return child != null && container.indexOfChild(child) >= 0
    }

    // Moves the view into the container with the given id
    private fun addChild(containerId: Int?, child: View?) {
        // A missing id or container makes this a no-op.
        val container = containerId?.let { findViewById<ViewGroup>(it) } ?: return
        if (child == null) return
        (child.parent as? ViewGroup)?.removeView(child)
        // The child was detached from any earlier parent on the line above, because
        // ViewGroup.addView throws when the child still has a parent.
        container.addView(child)
    }

    // Collects the view state the drag animator works with for one touch event
    private fun buildDragParams(event: MotionEvent?, order: JaldaToOrder2?): TouchDispatchState {
        // Derives the order flags from the current order. For example, a null order gives hasInfo
        // false, hasOrder false and status NONE, and an order without crew info gives hasInfo
        // false but hasOrder true. The attached view is null while the order view is detached.
        return TouchDispatchState(
            getRootView() as ViewGroup,  // rootView
            mainViewContainer,
            bottomViewContainer,
            orderContainer,
            topViewContainer,
            orderView,
            bottomView,
            (order?.getCrewInfo() != null),  // hasInfo
            (order != null),  // hasOrder
            order?.getStatus() ?: JaldaToOrderStatus.NONE,  // orderStatus
            event,
            getControlsHeight(),
            false,
            false,
            false,
            false,
            getAttachedView()
        )
    }

    override fun getMainContainer(): InterceptableFrameLayout? {
        return mainViewContainer
    }

    private fun dispatchToChildren(event: MotionEvent?) {
        // Distribute touch event to the first visible child view
        val count = mainViewContainer!!.getChildCount()
        if (event == null || mainViewContainer == null || count <= 0) return

        for (i in 0 until count) {
            val child = mainViewContainer!!.getChildAt(i)
            if (child != null && child.visibility == View.VISIBLE) {
                child.dispatchTouchEvent(event)
                return
            }
        }
    }

    /**
     * dispatchTouchEvent on the draggable container reaches the touch listener installed by
     * showSpecialOrder, so events routed here drive the drag animator.
     */
    private fun dispatchToDraggable(event: MotionEvent?) {
        if (event != null) {
            orderContainer?.dispatchTouchEvent(event)
        }
    }

    private fun setupLayout() {
        // Inflates straight into this view (attachToRoot true), so the findViewById calls in
        // bindViews resolve against this view.
        LayoutInflater.from(context).inflate(
            R.layout.layout_bundle_simple_state_main_view,
            this,
            true
        )
        // bindViews must run first: setupPin, setupDirectionListener and setupLayoutListener all
        // use fields it fills or views it finds.
        bindViews()
        setupPin()
        setupDirectionListener()
        setupLayoutListener()
    }

    private fun setupDirectionListener() {
        // Only records the direction; the listeners read it on later events through
        // hasDragDirection and isDragging.
        dragGestureDetector = object : DirectionDetector(context) {
            override fun onDirectionDetected(direction: Direction) {
                dragDirection = direction
            }
        }
    }

    private fun setupLayoutListener() {
        val rootView = findViewById<View>(R.id.favorite_root_view)
        // One-shot: the first layout pass removes the listener, so later layouts do not resize the
        // containers again.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = rootView.height
                ViewLayoutUtils.setViewHeight(containersContainer, height)
                // The order view's usable height is the root height minus the bottom controls, for
                // example 2000 - 300 = 1700.
                orderView?.setScreenHeight(height - ViewLayoutUtils.measureHeight(bottomView))
            }
        })
    }

    private fun setupPin() {
        // The pin starts as an update-order pin on point 0 and is hidden without animation, then
        // set to GONE.
        pinView?.let { pin ->
            pin.setDisplayType(PinView.DisplayType.UPDATE_ORDER)
            pin.setPoint(0)
            pin.hidePinAnimated(false) { pin.setVisibility(View.GONE) }
        }

        // The finish button starts hidden; setFinishButtonVisible and hideAllViews control it
        // afterwards.
        finishButton?.let { button ->
            button.setVisibility(View.GONE)
            val text = context.resources.getText(R.string.fragment_referral_code_checked_button)
            button.setText(text)
        }
    }

    private fun bindViews() {
        containersContainer = findViewById<View>(R.id.containers_container)
        interactiveLayer = findViewById<MapViewTouchableLayer>(R.id.map_touchable_layer)
        mapContainer = findViewById<FrameLayout>(R.id.map_container)
        orderContainer = findViewById<FrameLayout>(R.id.draggable_container)
        mainViewContainer = findViewById<InterceptableFrameLayout>(R.id.main_view_container)
        topViewContainer = findViewById<View>(R.id.top_view_container)
        bottomViewContainer = findViewById<FrameLayout?>(R.id.bottom_view_container)
        pinView = findViewById<PinView>(R.id.map_position_pin)
        dragAnimator = DragAnimator(context)
        bottomView = BundleControlView(context)
        orderView = SpecialOrderView(context)
        bundleCrewsView = BundleCrewsView(context)
        finishButton = findViewById<Button>(R.id.sp_state_geocoding_finish)
    }

    override fun getControlsHeight(): Int {
        return controlsHeight
    }

    override fun showControls() {
        // The map's bottom padding covers the corner radius plus the panel and the bottom
        // container, for example 16 + 600 + 200 = 816 px. A container that is missing or not yet
        // laid out adds 0.
        val cornerRadius = context.resources
            .getDimension(R.dimen.main_screen_default_corner_radius).toInt()
        val mainViewHeight = mainViewContainer?.height ?: 0
        val bottomViewHeight = bottomViewContainer?.height ?: 0

        map?.let { map ->
            map.setBottomPadding(cornerRadius + mainViewHeight + bottomViewHeight)
            map.refresh()
        }
    }

    override fun cancelAddressSubscription() {
        map?.cancelAddressSubscription()
    }

    override fun subscribeAddressUpdates() {
        map?.subscribeAddressUpdates()
    }

    override fun refreshMap() {
        map?.refresh()
    }

    override fun centerMap() {
        map?.centerMap()
    }

    override fun setControlsVisible(animated: Boolean) {
        // Applies the change armed by handleOrderInfoTap or prepareExpand, once, and notifies
        // controlsListener with true.
        if (stateChanged) {
            stateChanged = false
            controlsListener?.onControlsStateChanged(true, animated)

            if (orderView != null) {
                // The panel is set to its full expanded height before the fades run.
                ViewLayoutUtils.setViewHeight(mainViewContainer, getExpandedHeight())
                if (animated) {
                    // Only an animated change with the anchor at BOTTOM switches the content to
                    // the order detail mode.
                    if (dragAnimator?.getAnchor() == DragAnimator.Anchor2.BOTTOM) {
                        orderView?.setMode(SpecialOrderView.OrderMode.ORDER_DETAIL)
                        orderView?.refresh()
                    }
                }
            }
            getAttachedView()?.animate()?.alpha(visibleAlpha)
                ?.setDuration(fastAnimationDuration)?.start()
            topViewContainer?.animate()?.alpha(visibleAlpha)
                ?.setDuration(fastAnimationDuration)?.start()
        }
        // Runs even when no change was pending, so drag moves stay blocked until the next DOWN or
        // UP in the draggable container.
        touchEnabled = false
    }

    override fun updateToOrderState(order: JaldaToOrder2?) {
        // Applies a pending change as a move to the order state; without stateChanged only the map
        // refresh and the touch block below run.
        if (orderView != null && stateChanged) {
            stateChanged = false
            orderView?.setMode(SpecialOrderView.OrderMode.ORDER_STATE)
            orderView?.refresh()
            buildDragParams(null, order).attachedView?.animate()?.alpha(visibleAlpha)
                ?.setDuration(fastAnimationDuration)?.start()
            // With canDragUp2 false, canDragUp(false) no longer defers to content scrolling, so an
            // upward swipe on the panel drives the drag.
            canDragUp2 = false
            // The header fades out and becomes GONE when the fade ends, so it stops taking
            // touches.
            topViewContainer?.animate()?.alpha(invisibleAlpha)
                ?.setDuration(fastAnimationDuration)
                ?.withEndAction { topViewContainer?.setVisibility(View.GONE) }
                ?.start()
            bottomView?.setControlsVisible(false, false)
            orderContainer?.let { container ->
                if (container.visibility == View.GONE) {
                    val cornerRadius = resources.getDimension(R.dimen.main_screen_default_corner_radius).toInt()
                    ViewLayoutUtils.setViewHeight(orderContainer, cornerRadius)
                    container.alpha = visibleAlpha
                    container.visibility = View.VISIBLE
                }
            }
        }
        map?.refresh()
        touchEnabled = false
    }

    // Forwards touches to the map while the order view works with the map
    override fun onMapTouch(event: MotionEvent?) {
        // Map touches are handled only while the content is selecting an address on the map or
        // shows the order state.
        if (isCrewSelected() || isOrderAttached) {
            this.mapContainer?.dispatchTouchEvent(event)

            if (event == null || this.map == null) return

            // A new touch on the map marks user interaction and allows geocoding from the map
            // position. A shown pin is marked as geocoding and hidden with animation, and the time
            // progress appears once it is hidden.
            if (event.action == MotionEvent.ACTION_DOWN) {
                map?.setUserInteracted(true)
                map?.setCanGeocodeFromMapPosition(true)
                val pin = pinView
                if (pin != null && !pin.isHidden()) {
                    pinView!!.setGeocodeInProgress(true)
                    pinView!!.hidePinAnimated(true) {
                        pinView?.showTimeProgress()
                        pinView?.refresh()
                    }
                }
            }
        }
    }

    // Splits touches on the main panel between the draggable container and the panel content
    override fun setCityListener(listener: CancelReasonActions) {
        // Returns false, so the panel's own touch handling still runs after this routing.
        mainViewContainer!!.setOnTouchListener { _: View?, event: MotionEvent? ->
            if (isTouchAllowed() && event != null) {
                when (event.action) {
                    // Both the draggable container and the content get the DOWN, so either one can
                    // take the later moves.
                    MotionEvent.ACTION_DOWN -> {
                        touchStartY = event.rawY
                        touchStartX = event.rawX
                        dispatchToDraggable(event)
                        dispatchToChildren(event)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Moves before a direction is detected go nowhere.
                        if (hasDragDirection()) {
                            if (isDragging) {
                                // A drag is allowed when the panel can still grow (up) or shrink
                                // (down) and the content cannot scroll that way. Example:
                                // collapsed panel, canDragUp2 false, upward swipe, height 800 <
                                // expanded 1500, so the drag container gets the move.
                                if (canDragUp(false) || canDragDown(false)) {
                                    if (!isDraggingOrderFromDetail) {
                                        dispatchToDraggable(event)
                                    }
                                } else if ((dragDirection == Direction.UP && canDragUp2) ||
                                    (dragDirection == Direction.DOWN && canDragDown2)
                                ) {
                                    isDraggingOrderFromDetail = true
                                    dispatchToChildren(event)
                                    isDraggingOrder = true
                                }
                            } else {
                                // Any detected direction other than UP or DOWN sends the moves to
                                // the content.
                                dispatchToChildren(event)
                                isDraggingOrder = true
                            }
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // The draggable container always gets the end of the gesture. The content
                        // gets it only if it took the moves or the finger moved less than 30 px on
                        // each axis, which counts as a tap.
                        dispatchToDraggable(event)
                        if (isDraggingOrder || isNearStartPoint(event.rawY, event.rawX)) {
                            dispatchToChildren(event)
                        }
                        // Resets the per-gesture state so the next DOWN starts clean.
                        dragDirection = Direction.NOT_DETECTED
                        isDraggingOrder = false
                        touchStartY = -1f
                        touchStartX = -1f
                        isDraggingOrderFromDetail = false
                    }
                }
                // The detector sees each event after routing, so a direction found on this event
                // takes effect from the next one.
                dragGestureDetector!!.processTouch(event)
            } else if (event != null) {
                // While touches are not allowed, every event goes straight to the content.
                dispatchToChildren(event)
            }
            return@setOnTouchListener false
        }
    }

    override fun setMapLayer(
        mapListener: AbstractMapView.MapListener,
        touchListener: MapViewTouchableLayer.MapTouchListener,
        longPressable: Boolean,
    ) {
        val config = JaldaToMapMode()
        // If the configured map is null, nothing is added and the map field stays null.
        val mapView = config.createConfiguredMap(context, mapListener)
        map = mapView
        mapView?.let { map ->
            mapContainer?.addView(map)
            interactiveLayer?.setListener(touchListener)
            interactiveLayer?.setMapUserInteractionEnabled(false) // Изначально заблокировать
            interactiveLayer?.setLongPressable(longPressable)
            map.setShouldUseCoordinatesCorrection(true)
        }
    }

    override fun showEditPosition(position: MapGeoPosition?, order: JaldaToOrder2?) {
        // Prepares the map to pick the departure address by moving, refreshes it, then moves to
        // the position with the animate flag set.
        map?.let { map ->
            map.setCanGeocodeFromCurrentPosition(true)
            map.setCreatedSpecialOrder(order)
            map.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT)
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE)
            map.refresh()
            map.moveTo(position, true)
        }
    }

    override fun setCreatedSpecialOrder(order: JaldaToOrder2?) {
        // The map and the pin each get a separate copyOrder result instead of sharing the caller's
        // instance.
        map?.let { map ->
            map.setCreatedSpecialOrder(JaldaToOrder2.copyOrder(order))
        }
        map?.refresh()

        pinView?.let { pin ->
            pin.setCreatedSpecialOrder(JaldaToOrder2.copyOrder(order))
        }
        pinView?.refresh()
    }

    override fun setCreatedOrder(order: JaldaToOrder2?) {
        // Both views get the same order instance and are refreshed even while detached.
        orderView?.order = order
        orderView?.refresh()
        bottomView?.order = order
        bottomView?.refresh()
    }

    // Drives the drag animator from touches on the draggable container
    override fun showSpecialOrder(
        cancelReasonActions: CancelReasonActions,
        order: () -> JaldaToOrder2?,
    ) {
        // Consumes every event by returning true. The order lambda is called again on each event,
        // so the drag params always carry the current order.
        orderContainer!!.setOnTouchListener { _: View?, event: MotionEvent? ->
            if (isTouchAllowed() && event != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A new gesture lifts any earlier touch block and starts the animator.
                        touchEnabled = true
                        dragAnimator?.handleTouch(
                            this.buildDragParams(event, order()),
                            cancelReasonActions
                        )
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (!dragStarted) {
                            dragStarted = true
                            // The keyboard is hidden on the first move of each gesture only.
                            hideKeyboard(orderView)
                        }

                        // force = true ignores the content-scroll flags; only the direction and
                        // the height bound matter. For example, height 800 below an expanded 1500
                        // with direction UP lets the move through.
                        if (touchEnabled && (canDragUp(true) || canDragDown(true))) {
                            dragAnimator?.handleTouch(
                                this.buildDragParams(event, order()),
                                cancelReasonActions
                            )
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        touchEnabled = true
                        dragStarted = false
                        // The target is set again before the final event so the animator settles
                        // the main panel.
                        dragAnimator?.setTargetView(mainViewContainer)
                        dragAnimator?.handleTouch(
                            this.buildDragParams(event, order()),
                            cancelReasonActions
                        )
                    }
                }
                dragGestureDetector?.processTouch(event)
            }
            true
        }
    }

    private fun resetBackground() {
        // The panel and the content are set to the white color resource before a state change.
        mainViewContainer?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.white
            )
        )
        orderView?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.white
            )
        )
    }

    override fun setActionButtonClickHandler(handler: (() -> Unit)?) {
        // Like the other bottom-control setters here, this is dropped until showBottomView has
        // added the bottom controls.
        if (this.bottomView?.isAttachedToWindow == true) {
            bottomView?.setActionButtonClickHandler(handler)
        }
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // Unlike its neighbours, this is applied whether or not the bottom controls are attached.
        bottomView?.setCallButtonEnabled(enabled)
    }

    fun setActionButtonText(resId: Int) {
        if (bottomView?.isAttachedToWindow == true) {
            bottomView?.setActionButtonText(resId)
        }
    }

    override fun setActionButtonVisible(visible: Boolean, text: String?, handler: (() -> Unit)?) {
        if (bottomView?.isAttachedToWindow == true) {
            bottomView?.setActionButton(visible, text, handler)
        }
    }

    override fun setBottomViewActive(active: Boolean) {
        if (bottomView?.isAttachedToWindow == true) {
            bottomView?.setActive(active)
        }
    }

    override fun showTopView() {
        // Made visible but transparent; a later fade, such as the one in setControlsVisible,
        // brings it in.
        topViewContainer?.setAlpha(0.0f)
        topViewContainer?.setVisibility(View.VISIBLE)
    }

    override fun setCreateButtonClickHandler(isEnabled: Boolean, handler: () -> Unit) {
        topViewContainer?.let { topView ->
            topView.setVisibility(if (isEnabled) View.VISIBLE else View.GONE)
            topView.setOnClickListener { handler() }
        }
    }

    override fun setInteractiveLayerVisible(visible: Boolean, animated: Boolean) {
        if (bottomView?.isAttachedToWindow == true) {
            bottomView?.setControlsVisible(visible, animated)
        }
    }

    override fun setPinState(visible: Boolean) {
        // Animated show or hide, with no end callback.
        PinViewAnimations.setVisibleAnimated(pinView, visible, null)
    }

    override fun setMapUserInteractionEnabled(enabled: Boolean) {
        // Long-press follows the same flag as map interaction.
        interactiveLayer?.setMapUserInteractionEnabled(enabled)
        interactiveLayer?.setLongPressable(enabled)
    }

    override fun setUserInteracted(interacted: Boolean) {
        map?.setUserInteracted(interacted)
        // Kept locally as well, for isUserInteracted.
        userInteracted = interacted
    }

    override fun setOrderRequirementsActive(active: Boolean) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setTransporterActive(active)
        }
    }

    override fun setContentScrollable(scrollableUp: Boolean, scrollableDown: Boolean) {
        // setExpanded overwrites these flags later, so the most recent call of either method wins.
        canDragUp2 = scrollableUp
        canDragDown2 = scrollableDown
        // The container's interceptable flag is on when the content can scroll in either
        // direction.
        mainViewContainer?.setInterceptable(scrollableDown || scrollableUp)
    }

    override fun enableFinishButton() {
        finishButton?.isEnabled = true
    }

    override fun disableFinishButton() {
        finishButton?.isEnabled = false
    }

    override fun setFinishButtonVisible(visible: Boolean, handler: (() -> Unit)?) {
        finishButton?.let { button ->
            if (visible) {
                button.setVisibility(View.VISIBLE)
                button.setOnClickListener { handler?.invoke() }
            } else {
                button.setVisibility(View.GONE)
                button.setOnClickListener(null)
            }
        }
    }

    override fun showPinForEditedOrder() {
        // The edited order comes from the map while an address is being selected there, and from
        // the content otherwise.
        val editedOrder = getEditedOrder()
        pinView?.let { pin ->
            pin.resetState()
            pin.setCreatedSpecialOrder(editedOrder)
            pin.showPinAnimated { pin.refresh() }
        }
    }

    override fun showPin() {
        val pin = pinView
        // Skipped while the pin is already showing.
        if (pin != null && !pin.isShowing()) {
            pinView?.showPinAnimated { pinView?.refresh() }
        }
    }

    override fun onGeocodingFinished() {
        // Ends geocoding from the current position, clears the pin's progress state and enables
        // the finish button again, undoing onCameraMoved.
        map?.setCanGeocodeFromCurrentPosition(false)
        pinView!!.setGeocodeInProgress(false)
        finishButton?.isEnabled = true
        if (pinView?.isHidden() == true) {
            pinView?.showPinAnimated { pinView?.refresh() }
        }
        // The map's created order is copied into the content only while it is attached. Address
        // updates and the GPS block are turned on with it.
        map?.getCreatedSpecialOrder()?.let { createdSpecialOrder ->
            val orderCopy = JaldaToOrder2.copyOrder(createdSpecialOrder)
            if (orderView?.isAttachedToWindow == true) {
                orderView?.setCanUpdateAddresses(true)
                orderView?.order = orderCopy
                orderView?.refresh()
                setEnableGpsBlock(true)
            }
        }
    }

    // Fades the old view out, puts the new one into the container and fades it in
    override fun switchViews(oldView: View?, newView: View?, containerId: Int?, endHandler: () -> Unit) {
        // Does nothing unless all three arguments are non-null. The new view fades in only after
        // the old one has faded out, so each switch takes twice animationDuration.
        if (oldView != null && newView != null && containerId != null) {
            oldView.animate().alpha(0.0f).setDuration(animationDuration).withEndAction {
                if (oldView is MenuSelectRequirementsListView) {
                    oldView.setActive(false)
                }
                // The container is cleared only if it still holds the old view.
                if (hasChild(containerId, oldView)) {
                    clearContainer(containerId)
                }
                if (newView is MenuSelectRequirementsListView) {
                    newView.setActive(true)
                }
                // The old view gets its alpha back once it is removed, so it can be shown again
                // later.
                oldView.alpha = 1.0f
                // A new view that is already in the container is not added again.
                if (!hasChild(containerId, newView)) {
                    addChild(containerId, newView)
                }
                newView.alpha = 0.0f
                newView.visibility = View.VISIBLE
                // endHandler runs only after the new view has fully faded in.
                newView.animate().alpha(1.0f).setInterpolator(AccelerateInterpolator())
                    .setDuration(animationDuration).withEndAction { endHandler() }.start()
            }.start()
        }
    }

    override fun reset() {
        // Resets the content and the bottom controls, whether or not they are attached.
        orderView?.reset()
        bottomView?.reset()
    }

    override fun resetScroll() {
        orderView?.resetScroll()
    }

    override fun hideSoftInput() {
        hideKeyboard(this)
    }

    override fun onMapPositionChanged(position: MapGeoPosition?) {}

    override fun onRoutePointFocused(focus: RoutePointFocus?) {}

    override fun onCityChanged(city: CityInfo?) {}

    override fun showOrderUpdate(
        order: JaldaToOrder2?,
        orderMode: SpecialOrderView.OrderMode
    ) {
        if (orderView?.isAttachedToWindow == true) {
            // Dropped while the content is detached.
            orderView?.setOrderForMode(order, orderMode)
        }
    }

    override fun showCrewTypeList(crewTypes: ArrayList<*>, selectionIndex: Int) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setCrewTypes(crewTypes, selectionIndex)
        }
    }

    override fun showBundleList(bundles: HashMap<*, *>?) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setMarkers(bundles)
        }
    }

    override fun showBottomView(
        order: JaldaToOrder2?,
        types: List<*>,
        listener: BundleControlView.Listener?
    ) {
        bottomView?.let { view ->
            view.order = order
            // Only ButtonType elements are kept. For example, a list of AUTO_SEARCH and a string
            // keeps AUTO_SEARCH only.
            view.types = types.filterIsInstance<BundleControlView.ButtonType>()
            view.listener = listener
            // Added on the first call; later calls only update and refresh it.
            if (!hasChild(R.id.bottom_view_container, view)) {
                addChild(R.id.bottom_view_container, view)
            }
            view.refresh()
        }
        // Measured after the refresh, so the collapsed panel height follows the current buttons.
        controlsHeight = ViewLayoutUtils.measureHeight(bottomView)
    }

    override fun isCrewSelected(): Boolean {
        // True only while the content is attached and selecting an address on the map. onMapTouch
        // and getEditedOrder depend on it.
        return orderView?.isAttachedToWindow == true && (orderView?.isSelectingAddressOnMap() == true)
    }

    override fun isTariffsListVisible(): Boolean {
        // Every mode query below returns false while the content is detached.
        return orderView?.isAttachedToWindow == true && (orderView?.isBonusInfo() == true)
    }

    override fun isFormVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isOrderDetail() == true)
    }

    override fun isCancelReasonsVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isCancelReasons() == true)
    }

    override fun isOrderLayerVisible(): Boolean {
        if (orderView?.isAttachedToWindow == true) {
            return orderView?.isAttributesInfo() == true
        }
        return false
    }

    override fun isCrewTypeSelectVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isCrewTypeSelect() == true)
    }

    override fun isTransporterInfoVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isTransporterInfo() == true)
    }

    override fun isCommentVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isComment() == true)
    }

    override fun isAddressesVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isAddresses() == true)
    }

    override fun isBundleSelectVisible(): Boolean {
        return orderView?.isAttachedToWindow == true && (orderView?.isBundleSelect() == true)
    }

    override fun refresh() {
        // Each view is refreshed only if it is attached, so detached views keep their last state.
        bottomView?.let { view ->
            if (view.isAttachedToWindow) {
                view.refresh()
            }
        }
        orderView?.let { view ->
            if (view.isAttachedToWindow) {
                view.refresh()
            }
        }
        bundleCrewsView?.let { view ->
            if (view.isAttachedToWindow) {
                view.refresh()
            }
        }
        map?.let { view ->
            if (view.isAttachedToWindow) {
                view.refresh()
            }
        }
    }

    override fun getAllContainerView(): View? {
        return containersContainer
    }

    override fun getTopView(): View? {
        return topViewContainer
    }

    override fun getMap(): AbstractMapView? {
        return map
    }

    override fun getAddressesView(): View? {
        // These getters return null while the content is detached; isTouchAllowed treats a null
        // bundle-select or cancel-reasons view as not shown.
        return if (orderView?.isAttachedToWindow == true) orderView?.getAddressesView() else null
    }

    override fun getAttachedView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getAttachedView() else null
    }

    override fun getAttributeView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getAttributeView() else null
    }

    override fun getBundleSelectView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getBundleSelectView() else null
    }

    fun getCancelReasonsView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getCancelReasonsView() else null
    }

    override fun getCommentView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getCommentView() else null
    }

    override fun getDetailView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getDetailView() else null
    }

    override fun getSelectCrewTypeView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getCrewTypeSelectView() else null
    }

    override fun getTransporterView(): View? {
        return if (orderView?.isAttachedToWindow == true) orderView?.getTransporterView() else null
    }

    override fun getDisplayMode(): SpecialOrderView.OrderMode {
        // NONE both when the content is detached and when it reports no mode.
        if (orderView?.isAttachedToWindow == true) {
            return orderView?.getMode() ?: SpecialOrderView.OrderMode.NONE
        }
        return SpecialOrderView.OrderMode.NONE
    }

    override fun setDisplayMode(mode: SpecialOrderView.OrderMode) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setMode(mode)
        }
    }

    override fun getEditedOrder(): JaldaToOrder2? {
        // While an address is being selected on the map, the map holds the order being edited.
        if (isCrewSelected()) {
            return map?.getCreatedSpecialOrder()
        }
        return orderView?.getEditedOrder()
    }

    override fun setCrewSelectHandlers(crewSelectHandler: (Int, CrewInfo?) -> Unit) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setCrewSelectHandlers(crewSelectHandler)
        }
    }

    override fun setEnableGpsBlock(enabled: Boolean) {
        if (orderView?.isAttachedToWindow == true) {
            orderView?.setEnableGpsBlock(enabled)
        }
    }

    override fun setMapMarkersDisplayingType(type: MarkersDisplayingType?) {
        map?.let { map ->
            map.setMarkersDisplayingType(type)
            map.refresh()
        }
    }

    private fun canDragDown(force: Boolean): Boolean {
        // The lowest height the panel can shrink to depends on whether OrderFacade has a selected
        // crew: the item height if it does, the info text height otherwise, and 0 when the content
        // is missing.
        val hasInfo = OrderFacade.getInstance().getSelectedCrew() != null
        val orderHeight =
            if (hasInfo) (orderView?.getItemHeight() ?: 0) else (orderView?.getInfoTextHeight()
                ?: 0)
        val params = mainViewContainer!!.getLayoutParams()
        // Needs force or non-scrollable content, a DOWN direction and room to shrink. Example:
        // height 900 above an item height 400 lets the drag through.
        return (force || !canDragDown2) && (dragDirection == Direction.DOWN) &&
                params.height > orderHeight
    }

    private val isDragging: Boolean
        get() {
            val direction = dragDirection
            // Only UP and DOWN count as dragging; any other detected direction goes to the
            // content.
            return (direction != null) && ((direction == Direction.DOWN) || (direction == Direction.UP))
        }

    private fun isNearStartPoint(currentY: Float, currentX: Float): Boolean {
        // -1 means no DOWN was recorded in this gesture, so there is no tap.
        return if ((touchStartX != -1f && touchStartY != -1f)) {
            val deltaX = abs((touchStartX - currentX).toDouble()).toFloat()
            val deltaY = abs((touchStartY - currentY).toDouble()).toFloat()
            // A 30 px box around the start point. Start (100, 500) and end (120, 510) give deltas
            // 20 and 10, so it is a tap; an end at (140, 500) is not.
            deltaX < 30f && deltaY < 30f
        } else false
    }

    private fun hasDragDirection(): Boolean {
        val direction = dragDirection
        // NOT_DETECTED and null both mean the gesture has no direction yet.
        return direction != null && direction != Direction.NOT_DETECTED
    }

    private val isOrderAttached: Boolean
        get() {
            // True only while the content is attached and in its order state.
            if (this.orderView?.isAttachedToWindow == true) {
                return orderView?.isOrderState() == true
            }
            return false
        }

    // Touches are ignored while the bundle selection or the cancel reasons are shown
    private fun isTouchAllowed(): Boolean {
        // The bundle-select and cancel-reason views count as shown only when non-null and
        // attached, so a detached content view allows touches.
        if (touchInputEnabled) {
            val bundleSelectView = getBundleSelectView()
            if (bundleSelectView == null || !bundleSelectView.isAttachedToWindow) {
                val cancelReasonsView = getCancelReasonsView()
                if (cancelReasonsView == null || !cancelReasonsView.isAttachedToWindow) {
                    return true
                }
            }
        }
        return false
    }

    private fun canDragUp(force: Boolean): Boolean {
        // The expanded height is the upper bound. Example: at 1500 of 1500 the panel cannot grow,
        // so the upward drag is refused.
        val maxHeight = getExpandedHeight()
        val params = mainViewContainer!!.getLayoutParams()
        // force ignores canDragUp2; without force, content that can scroll up keeps the swipe.
        return (force || !canDragUp2) &&
                dragDirection == Direction.UP && params.height < maxHeight
    }

    private fun getExpandedHeight(): Int {
        // The expanded height is derived from the current controls height, so it changes when
        // showBottomView or showOrderForm updates that height.
        return ScreenHeights.getAvailableHeight(getControlsHeight(), context)
    }

    override fun showOrderView(
        orderState: JaldaToOrder2?,
        orderMode: SpecialOrderView.OrderMode,
        detailListener: BundleDetailView.Listener,
        crewTypeListener: CrewTypeSelectView.ScrollListener,
        infoListener: TransporterInfoView.TransporterInfoListener,
        statusListener: RequirementsView.RequirementsListener,
        listener: CommentView.CommentListener,
        reasonsListener: CancelReasonView.CancelReasonListener,
        addressesListener: MenuComboAddressesView.ComboAddressesListener,
        dragAnchor: Int
    ) {
        // Interception is turned off until the content reports its scroll bounds through
        // setContentScrollable.
        mainViewContainer?.setInterceptable(false)
        orderView?.let {
            orderView?.setMode(orderMode)
            orderView?.order = orderState
            orderView?.setOrderDetailListener(detailListener)
            orderView?.setCrewTypeSelectListener(crewTypeListener)
            orderView?.setTransporterInfoListener(infoListener)
            orderView?.setAttributesListListener(statusListener)
            orderView?.setCommentListener(listener)
            orderView?.setCancelReasonsListener(reasonsListener)
            orderView?.setAddressesListener(addressesListener)
            // Added on the first call; later calls only reconfigure it.
            if (!hasChild(R.id.main_view_container, it)) {
                addChild(R.id.main_view_container, it)
            }
            // A drag anchor of 0 or less keeps the current panel height.
            if (dragAnchor > 0) {
                ViewLayoutUtils.setViewHeight(mainViewContainer, dragAnchor)
            }
            it.refresh()
        }
    }

    // Prepares the panel for a state change and picks the drag anchor from its current height
    override fun handleOrderInfoTap() {
        // Armed here and consumed by setControlsVisible(animated) or updateToOrderState.
        stateChanged = true
        resetBackground()
        dragAnimator?.setTargetView(mainViewContainer)
        orderView?.updateAttachedView()
        // The threshold is 75% of the screen height: on a 2400 px screen it is 1800, so a 1900 px
        // panel anchors to TOP and a 1200 px panel to BOTTOM.
        if (mainViewContainer!!.getHeight() > (ScreenUtils.getScreenHeight() * 0.75).toInt()) {
            dragAnimator?.setAnchor(DragAnimator.Anchor2.TOP)
        } else {
            dragAnimator?.setAnchor(DragAnimator.Anchor2.BOTTOM)
        }
    }

    // The rest of the map view contract, on the views above
    private var loading = false
    private var lastMapPosition: MapGeoPosition? = null
    /**
     * Set by setUserInteracted and onCameraMoved, read by isUserInteracted.
     */
    private var userInteracted = false
    private var cityInfoMarker: MapMarker? = null

    override fun setControlsVisible(visible: Boolean, crewSelectVisible: Boolean) {
        // Applied instantly with no animation; the second flag controls the draggable container,
        // not the bottom controls.
        bottomViewContainer?.visibility = if (visible) View.VISIBLE else View.GONE
        orderContainer?.visibility = if (crewSelectVisible) View.VISIBLE else View.GONE
    }

    override fun showOrderOnMap(position: MapGeoPosition?, order: JaldaToOrder2?) {
        // After this, showEditPosition gives the map the passed instance itself, while the pin
        // keeps the copy made here.
        setCreatedSpecialOrder(order)
        showEditPosition(position, order)
    }

    override fun clearMap() {
        setCreatedSpecialOrder(null)
        map?.refresh()
    }

    override fun setEditedOrder(editedOrder: JaldaToOrder2?) {
        orderView?.order = editedOrder
    }

    override fun showOrderForm() {
        orderContainer?.visibility = View.VISIBLE
    }

    override fun showOrderForm(
        order: JaldaToOrder2?,
        orderMode: SpecialOrderView.OrderMode,
        listener: BundleCrewsView.Listener?,
        scrollListener: CrewTypeSelectView.ScrollListener,
        transporterInfoListener: TransporterInfoView.TransporterInfoListener,
        requirementsListener: RequirementsView.RequirementsListener,
        commentListener: CommentView.CommentListener,
        cancelListener: CancelReasonView.CancelReasonListener,
        addressesListener: MenuComboAddressesView.ComboAddressesListener,
        overlap: Int
    ) {
        orderView?.let {
            it.bundleSelectView?.setListener(listener)
            it.setCrewTypeSelectListener(scrollListener)
            it.setTransporterInfoListener(transporterInfoListener)
            it.setAttributesListListener(requirementsListener)
            it.setCommentListener(commentListener)
            it.setCancelReasonsListener(cancelListener)
            it.setAddressesListener(addressesListener)
            // The content gets the order and mode here; the other listeners are set just before.
            it.setOrderForMode(order, orderMode)
            if (!hasChild(R.id.main_view_container, it)) {
                addChild(R.id.main_view_container, it)
            }
        }
        // The given overlap replaces any height measured by showBottomView and becomes the
        // collapsed panel height.
        controlsHeight = overlap
        showOrderForm()
    }

    override fun hideDetails() {
        getDetailView()?.visibility = View.GONE
    }

    override fun showDetails() {
        getDetailView()?.visibility = View.VISIBLE
    }

    /**
     * False while the content is detached, because the detail view is then null.
     */
    override fun isDetailsShown(): Boolean = getDetailView()?.visibility == View.VISIBLE

    override fun showEditedOrder(editableOrder: JaldaToOrder2?, orderMode: SpecialOrderView.OrderMode) {
        showOrderUpdate(editableOrder, orderMode)
    }

    override fun clearEditedOrder() {
        orderView?.order = null
    }

    override fun showCreateButton() {
        // Shown with no text and no handler, and only if the bottom controls are attached.
        setActionButtonVisible(true, null, null)
    }

    override fun clearOrder() {
        orderView?.order = null
        bottomView?.order = null
    }

    override fun isMapReady(): Boolean = map != null

    override fun clearCityInfo() {
        cityInfoMarker = null
    }

    override fun hideCommentView() {
        getCommentView()?.visibility = View.GONE
    }

    override fun setMarkers(markers: HashMap<*, *>?) {
        showBundleList(markers)
    }

    override fun setGpsEnabled(enabled: Boolean) {
        setEnableGpsBlock(enabled)
    }

    override fun setFinishButtonState(enabled: Boolean, onFinishClick: (() -> Any?)?) {
        finishButton?.isEnabled = enabled
        // The click listener is installed even when onFinishClick is null; a click then calls
        // nothing.
        finishButton?.setOnClickListener { onFinishClick?.invoke() }
    }

    override fun setGeoFinishButtonState(state: Boolean, handler: (() -> Any?)?) {
        setFinishButtonState(state, handler)
    }

    override fun showOrderPreview(jaldaToOrderModel: JaldaToOrder2?, attrs: List<*>?, listener: BundleControlView.Listener?) {
        showBottomView(jaldaToOrderModel, attrs ?: emptyList<Any>(), listener)
    }

    override fun setBlockEnabled(enabled: Boolean) {
        // Lets callers block or allow drag moves; the next DOWN or UP in the draggable container
        // allows them again.
        touchEnabled = enabled
    }

    override fun setBlockVisible(visible: Boolean) {
        interactiveLayer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setCityInfoListener(animationSession: MapMarker?) {
        cityInfoMarker = animationSession
    }

    override fun showCityInfo(cityInfo: CityInfo?) {
        onCityChanged(cityInfo)
    }

    override fun hideAttachedView() {
        getAttachedView()?.visibility = View.GONE
    }

    override fun showAttachedView() {
        getAttachedView()?.visibility = View.VISIBLE
    }

    override fun isOrderActive(): Boolean = orderView?.order != null

    /**
     * True when the content holds an order whose status is not null.
     */
    override fun isJaldaTo(): Boolean = orderView?.order?.getStatus() != null

    override fun showOrderList(ordersList: ArrayList<*>?, position: Int) {
        // A null list is passed on as an empty one.
        showCrewTypeList(ordersList ?: ArrayList<Any>(), position)
    }

    override fun hideSpecialOrder() {
        orderContainer?.visibility = View.GONE
    }

    override fun setCommentEnabled(enabled: Boolean) {
        getCommentView()?.isEnabled = enabled
    }

    override fun setPinVisible(pinVisible: Boolean, addMargin: Boolean) {
        setPinState(pinVisible)
    }

    override fun isPinShown(): Boolean = pinView?.visibility == View.VISIBLE

    override fun isUserInteracted(): Boolean = userInteracted

    override fun clearSelection() {
        setCreatedSpecialOrder(null)
    }

    override fun showMessage(showOrder: Boolean, message: String?, handler: (() -> Any?)?) {
        setActionButtonVisible(showOrder, message) { handler?.invoke() }
    }

    override fun showLoading() {
        // Blocks drag moves until hideLoading, though a new gesture's DOWN in the draggable
        // container allows them again.
        loading = true
        touchEnabled = false
    }

    override fun hideLoading() {
        loading = false
        touchEnabled = true
    }

    override fun isLoading(): Boolean = loading

    override fun showCrewSelect(oldView: View?, newView: View?, containerId: Int?, handler: (() -> Any?)?) {
        switchViews(oldView, newView, containerId) { handler?.invoke() }
    }

    override fun resetOrder() {
        reset()
    }

    override fun setLastMapPosition(lastGeo: MapGeoPosition?) {
        lastMapPosition = lastGeo
    }


    /**
     * Chooses resize's target: the expanded height when true, the controls height when false.
     */
    private var expanded = false
    private var selectedCrew: CrewInfo? = null

    // Shows or hides the header above the panel
    override fun setHeaderState(visible: Boolean, animated: Boolean) {
        val header = topViewContainer ?: return
        // Cancelling first stops an earlier fade, so its end action cannot hide the header after
        // it has been made visible again.
        header.animate().cancel()
        if (visible) header.visibility = View.VISIBLE
        val alpha = if (visible) visibleAlpha else invisibleAlpha
        if (animated) {
            header.animate().alpha(alpha).setDuration(fastAnimationDuration)
                .withEndAction { if (!visible) header.visibility = View.GONE }.start()
        } else {
            header.alpha = alpha
            if (!visible) header.visibility = View.GONE
        }
    }

    // Fits the panel to its content, expanded or at the controls height
    override fun resize(animate: Boolean, refresh: Boolean) {
        // With animate, the animator changes no property, so the height is applied in one step
        // when the 150 ms run ends. Example: collapsed with controlsHeight 300 gives 300.
        if (refresh) orderView?.refresh()
        val height = if (expanded) getExpandedHeight() else controlsHeight
        if (animate) {
            mainViewContainer?.animate()?.setDuration(fastAnimationDuration)
                ?.withEndAction { ViewLayoutUtils.setViewHeight(mainViewContainer, height) }?.start()
        } else {
            ViewLayoutUtils.setViewHeight(mainViewContainer, height)
        }
    }

    override fun setExpanded(expanded: Boolean) {
        // Only records the state; the height changes on the next resize, which setExpandedMode
        // calls right away.
        this.expanded = expanded
        // An expanded panel can only be dragged down, a collapsed one only up.
        canDragUp2 = expanded
        canDragDown2 = !expanded
    }

    override fun setExpandedMode(expanded: Boolean, listener: CommentView.CommentListener?) {
        listener?.let { orderView?.setCommentListener(it) }
        setExpanded(expanded)
        // Not animated, and the content is refreshed before the height is computed.
        resize(false, true)
    }

    override fun toggleMap(visible: Boolean, animated: Boolean) {
        val container = mapContainer ?: return
        if (visible) container.visibility = View.VISIBLE
        val alpha = if (visible) visibleAlpha else invisibleAlpha
        // With animated false, the duration is 0, but the end action still runs, so a hidden map
        // still becomes GONE.
        container.animate().alpha(alpha).setDuration(if (animated) animationDuration else 0L)
            .withEndAction { if (!visible) container.visibility = View.GONE }.start()
    }

    override fun updateControlsState(visible: Boolean, animated: Boolean) {
        // The flag only reaches the bottom controls; the container is always made visible and
        // faded to full alpha.
        bottomView?.setControlsVisible(visible, false)
        bottomViewContainer?.let { container ->
            container.visibility = View.VISIBLE
            container.animate().alpha(visibleAlpha)
                .setDuration(if (animated) fastAnimationDuration else 0L).start()
        }
    }

    override fun showBottomPanel(flapVisible: Boolean, animated: Boolean) {
        bottomView?.setControlsVisible(flapVisible, false)
        bottomViewContainer?.let { container ->
            if (container.visibility != View.VISIBLE) container.alpha = invisibleAlpha
            container.visibility = View.VISIBLE
            container.animate().alpha(visibleAlpha)
                .setDuration(if (animated) animationDuration else 0L).start()
        }
    }

    override fun hideBottomPanel() {
        bottomViewContainer?.visibility = View.GONE
    }

    override fun resetCancelState() {
        orderView?.resetCancelReasons()
        setCancelButtonEnabled(true)
    }

    override fun setCancelButtonEnabled(enabled: Boolean) {
        bottomView?.findViewById<View>(R.id.order_cancel_button)?.let { button ->
            button.isEnabled = enabled
            // A disabled cancel button is dimmed to 30% alpha.
            button.alpha = if (enabled) visibleAlpha else 0.3f
        }
    }

    // The panel is being dragged: the drag owns the touches until it settles
    override fun onPanelSlide() {
        // Blocks further drag moves until a DOWN or UP in the draggable container allows them
        // again.
        dragStarted = true
        touchEnabled = false
    }

    // The camera moves: the pin is lifted and the finish button waits for the new address
    override fun onCameraMoved() {
        // onGeocodingFinished undoes the button and pin changes once the new address is known.
        userInteracted = true
        finishButton?.isEnabled = false
        pinView?.setGeocodeInProgress(true)
    }

    override fun setCallEnabled(enabled: Boolean) {
        bottomView?.setCallButtonEnabled(enabled)
    }

    override fun hideAllViews() {
        hideAttachedView()
        hideBottomPanel()
        setPinState(false)
        finishButton?.visibility = View.GONE
    }

    override fun setSelectedCrew(crew: CrewInfo?) {
        selectedCrew = crew
        // The action button is enabled when a crew is chosen or no confirmation is required.
        setActionButtonEnabled(crew != null || !isConfirmationRequired())
    }

    // Arms the one-shot state change that setControlsVisible applies once the panel has expanded
    override fun prepareExpand() {
        stateChanged = true
        // Both start transparent, so the pending setControlsVisible fades them in from 0.
        getAttachedView()?.alpha = invisibleAlpha
        topViewContainer?.alpha = invisibleAlpha
    }

    override fun isAutoSearchVisible(): Boolean =
        bottomViewContainer?.visibility == View.VISIBLE &&
            bottomView?.types?.contains(BundleControlView.ButtonType.AUTO_SEARCH) == true

    override fun onTransporterStateChanged(visible: Boolean, animate: Boolean) {
        orderView?.setTransporterActive(visible)
        // The panel is resized without refreshing the content again.
        resize(animate, false)
    }

    override fun showRefreshButton(visible: Boolean, handler: (() -> Unit)?) {
        setActionButtonVisible(visible, context.getString(R.string.bundle_state_refresh_button), handler)
    }

    /**
     * Set by bindOrder; setControlsVisible(animated) calls it with true when it applies a pending
     * change.
     */
    private var controlsListener: OrderControlsView.Listener? = null

    // Puts the order into the panel in the given mode; the controls listener follows the bottom panel
    override fun bindOrder(
        order: JaldaToOrder2?,
        orderMode: SpecialOrderView.OrderMode,
        crewTypeListener: CrewTypeSelectView.ScrollListener,
        controlsListener: OrderControlsView.Listener?,
        transporterInfoListener: TransporterInfoView.TransporterInfoListener,
        requirementsListener: RequirementsView.RequirementsListener,
        commentListener: CommentView.CommentListener,
        cancelListener: CancelReasonView.CancelReasonListener,
        addressesListener: MenuComboAddressesView.ComboAddressesListener,
        controlsHeight: Int
    ) {
        // showOrderForm gets a null BundleCrewsView listener, so the bundle-select view's listener
        // is set to null.
        this.controlsListener = controlsListener
        showOrderForm(order, orderMode, null, crewTypeListener, transporterInfoListener,
            requirementsListener, commentListener, cancelListener, addressesListener, controlsHeight)
    }

    // The order form driven through the presenter's details listener: the detail lines report to
    // it, and the duration line opens the duration picker with the given listener
    override fun showOrder(
        order: JaldaToOrder2?,
        orderMode: SpecialOrderView.OrderMode,
        detailsListener: OrderDetailsView.Listener,
        crewTypeListener: CrewTypeSelectView.ScrollListener,
        transporterInfoListener: TransporterInfoView.TransporterInfoListener,
        requirementsListener: RequirementsView.RequirementsListener,
        durationListener: NumberQuestionDialog.Listener?,
        cancelListener: CancelReasonView.CancelReasonListener,
        addressesListener: MenuComboAddressesView.ComboAddressesListener,
        dragAnchor: Int
    ) {
        // Adapts each detail-line callback to the matching OrderDetailsView.Listener method.
        val detailListener = object : BundleDetailView.Listener {
            override fun onDepartureClicked() = detailsListener.onAddressesClick()
            override fun onAttrsHintClicked() = detailsListener.onAttributesClick()
            override fun onCommentClicked() = detailsListener.onCommentClick()
            override fun onCreateOrderClicked() = detailsListener.onBundleClick()
            override fun onCrewTypeClicked() = detailsListener.onCrewTypeClick()
            override fun onDateTimeClicked() = detailsListener.onDateClick()
            override fun onPartnerClicked() = detailsListener.onTransporterClick()
            override fun onDurationClicked() {
                // The picker takes seconds; the order keeps whole minutes.
                DialogHelper.showNumberQuestion(context, (order?.getWorkDuration() ?: 0) * 60, durationListener)
            }
            override fun onScrollBoundsChanged(canScrollDown: Boolean, canScrollUp: Boolean) {
                // The callback gives (down, up) but setContentScrollable takes (up, down), so the
                // arguments are passed in reverse.
                setContentScrollable(canScrollUp, canScrollDown)
            }
        }
        // The bundle-select view reports to the same details listener.
        orderView?.bundleSelectView?.setListener(detailsListener)
        // The comment listener asks the details listener for an animated resize with refresh.
        showOrderView(order, orderMode, detailListener, crewTypeListener, transporterInfoListener,
            requirementsListener, CommentView.CommentListener { detailsListener.resize(true, true) },
            cancelListener, addressesListener, dragAnchor)
    }
}
