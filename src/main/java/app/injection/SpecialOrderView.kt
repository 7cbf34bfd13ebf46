/*
 * Shows one of several child panels for a special-transport order inside a single content
 * container, picked by the current mode. Construction inflates the layout, injects the error
 * logger, builds every child panel once and sets their defaults. Callers set the mode and then
 * call refresh, which moves the matching panel into the container and refreshes it. Assigning the
 * order pushes it into the children, but editable panels that are on screen keep their own copy.
 * editedOrder reads the order back from the panel that edits it in the current mode.
 */
package app.injection

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.bundle.views.BundleCrewsView
import app.bundle.views.BundleDetailView
import app.bundle.views.BundleStateView
import app.bundle.views.CrewTypeSelectView
import app.jaldato.CommentView
import app.jaldato.RequirementsView
import cancelreason.CancelReasonView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView
import javax.inject.Inject
import logging.ErrorLogger

class SpecialOrderView(context: Context) : OrderBaseView(context) {

    /**
     * Filled by injectComponents during construction, before any refresh can run; refresh uses it
     * to log when no mode has been chosen.
     */
    @Inject
    lateinit var loggingProvider: ErrorLogger

    private var orderContentContainer: FrameLayout? = null
    /**
     * The getter gets another JVM name so it does not clash with the explicit
     * getBundleSelectView() function further down; the same applies to the other renamed
     * properties.
     */
    @get:JvmName("bundleSelectViewValue")
    var bundleSelectView: BundleCrewsView? = null
        private set
    private var orderStateView: BundleStateView? = null
    @get:JvmName("detailViewValue")
    var detailView: BundleDetailView? = null
        private set
    @get:JvmName("transporterViewValue")
    var transporterView: TransporterInfoView? = null
        private set
    @get:JvmName("attributeViewValue")
    var attributeView: RequirementsView? = null
        private set
    @get:JvmName("commentViewValue")
    var commentView: CommentView? = null
        private set
    @get:JvmName("cancelReasonsViewValue")
    var cancelReasonsView: CancelReasonView? = null
        private set
    @get:JvmName("addressesViewValue")
    var addressesView: MenuComboAddressesView? = null
        private set
    @get:JvmName("crewTypeSelectViewValue")
    var crewTypeSelectView: CrewTypeSelectView? = null
        private set
    /**
     * Snapshot of the on-screen panel, taken by updateAttachedView and only while the mode is
     * ORDER_DETAIL.
     */
    private var attachedView: View? = null
    /**
     * Lets the order setter push a new order into an addresses panel that is on screen, and lets
     * refresh in SELECT_ADDR_FROM_LIST refresh that panel; refresh sets it back to false, so each
     * true value allows one such refresh.
     */
    @get:JvmName("canUpdateAddressesValue") @set:JvmName("canUpdateAddressesValue")
    var canUpdateAddresses = false
    // NONE never replaces the current mode
    @get:JvmName("modeValue") @set:JvmName("modeValue")
    var mode = OrderMode.NONE
        set(value) {
            // Once any other mode has been set, the view cannot go back to NONE: after mode =
            // CREW_SELECT, mode = NONE leaves CREW_SELECT in place.
            if (value != OrderMode.NONE) {
                field = value
            }
        }
    /**
     * Backing value for the overridden order property.
     */
    private var order2: JaldaToOrder2? = null

    /**
     * Each value except NONE names the panel refresh should show; NONE is the start value before
     * any mode is chosen.
     */
    enum class OrderMode {
        NONE,
        CREW_SELECT,
        ORDER_STATE,
        ORDER_DETAIL,
        ATTRS_INFO,
        PARTNER_INFO,
        COMMENT_INFO,
        CANCEL_REASONS,
        SELECT_ADDR_FROM_LIST,
        SELECT_ADDR_ON_MAP,
        CREW_TYPE_SELECT
    }

    init {
        initLayout()
    }

    /**
     * The order of steps matters: the container lookup in createViews works only after the
     * inflated layout has been added, and setupDefaults needs the child panels to exist.
     */
    private fun initLayout() {
        // Инфлейтим кастомную разметку
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_bundle_content_view, this, false)
        injectComponents()

        addView(layout)
        createViews()
        setupDefaults()
    }

    private fun createViews() {
        orderContentContainer = findViewById(R.id.order_content_container)
        // The panels are created once here and reused; refresh moves them in and out of the
        // container rather than making new ones.
        bundleSelectView = BundleCrewsView(context)
        detailView = BundleDetailView(context)
        orderStateView = BundleStateView(context)
        transporterView = TransporterInfoView(context)
        attributeView = RequirementsView(context)
        commentView = CommentView(context)
        cancelReasonsView = CancelReasonView(context)
        addressesView = MenuComboAddressesView(context)
        crewTypeSelectView = CrewTypeSelectView(context)
    }

    // Views that are currently shown keep the order being edited in them
    override var order: JaldaToOrder2?
        get() = order2
        set(order2) {
            // The setter parameter shadows the backing field, which is why the assignment goes
            // through this.
            this.order2 = order2
            // These four panels get the new order whether or not they are on screen.
            bundleSelectView?.order = order2
            orderStateView?.order = order2
            detailView?.order = order2
            transporterView?.order = order2

            // The editable panels take the new order only while they are off screen, so an edit in
            // progress is not replaced.
            if (attributeView != null && !attributeView!!.isAttachedToWindow()) {
                attributeView?.order = order2
            }

            if (commentView != null && !commentView!!.isAttachedToWindow()) {
                commentView?.order = order2
            }

            // The addresses panel takes the order when it is off screen, or when it is on screen
            // and canUpdateAddresses is true. This setter does not clear the flag; only refresh
            // does.
            if (addressesView != null && !addressesView!!.isAttachedToWindow()) {
                addressesView?.createdSpecialOrder = order2
            } else if (addressesView != null && canUpdateAddresses) {
                addressesView?.createdSpecialOrder = order2
            }

            if (crewTypeSelectView != null && !crewTypeSelectView!!.isAttachedToWindow()) {
                crewTypeSelectView?.order = order2
            }
        }

    // Whether the container with the given id holds the view now
    private fun isAttachedToContainer(containerId: Int, child: View): Boolean =
        findViewById<ViewGroup>(containerId)?.indexOfChild(child)?.let { it >= 0 } == true

    // Moves the view into the container with the given id, replacing the view shown there
    private fun attachToContainer(containerId: Int, child: View) {
        // With no container found under the id, nothing is moved.
        val container = findViewById<ViewGroup>(containerId) ?: return
        // Clears whatever panel the container showed before, so the container holds one panel at a
        // time.
        container.removeAllViews()
        (child.parent as? ViewGroup)?.removeView(child)
        container.addView(child)
    }

    private fun injectComponents() {
        // Supplies the @Inject fields through the application's component.
        TaxophoneApplication.getInstance().getAppComponent().injectSpecialOrderView(this)
    }

    private fun setupDefaults() {
        // The requirements panel works on an order that already exists; the addresses panel shows
        // the departure address in order-edit mode with its controls hidden.
        attributeView?.workMode = RequirementsView.WorkMode.CREATED_ORDER

        addressesView?.apply {
            displayType = MenuComboAddressesView.DisplayType.DEPARTURE
            workMode = MenuComboAddressesView.WorkMode.ORDER_EDIT
            setControlsVisible(false)
        }
    }


    // The properties above under the getter and setter names the bundle state view calls them by.
    fun getBundleSelectView(): BundleCrewsView? = bundleSelectView
    fun getDetailView(): BundleDetailView? = detailView
    fun getTransporterView(): TransporterInfoView? = transporterView
    fun getAttributeView(): RequirementsView? = attributeView
    fun getCommentView(): CommentView? = commentView
    fun getCancelReasonsView(): CancelReasonView? = cancelReasonsView
    fun getAddressesView(): MenuComboAddressesView? = addressesView
    fun getCrewTypeSelectView(): CrewTypeSelectView? = crewTypeSelectView
    fun getCanUpdateAddresses(): Boolean = canUpdateAddresses
    fun setCanUpdateAddresses(value: Boolean) {
        canUpdateAddresses = value
    }
    fun getMode(): OrderMode = mode
    fun setMode(value: OrderMode) {
        mode = value
    }
    /**
     * Delegates to the editedOrder property below, so it returns null outside the four editable
     * modes.
     */
    fun getEditedOrder(): JaldaToOrder2? = editedOrder
    fun isBonusInfo(): Boolean = mode == OrderMode.ATTRS_INFO
    fun isTransporterInfo(): Boolean = mode == OrderMode.PARTNER_INFO
    fun isComment(): Boolean = isCommentInfo()
    fun isAddresses(): Boolean = isSelectingAddressFromList()
    fun isBundleSelect(): Boolean = isCrewSelect()
    /**
     * Forwards to setBundleSelectData, which does the type filtering.
     */
    fun setMarkers(bundles: HashMap<*, *>?) = setBundleSelectData(bundles)

    /**
     * Calls the superclass release first. The detail panel gets a full release; three other panels
     * only drop their subscriptions.
     */
    override fun release() {
        super.release()
        detailView?.release()
        bundleSelectView?.releaseDisposables()
        orderStateView?.releaseDisposables()
        crewTypeSelectView?.releaseDisposables()
    }

    fun setBundleSelectData(crews: HashMap<*, *>?) {
        // Entries whose key is not an Int are skipped, a value that is not a list becomes an empty
        // list, and list items that are not CrewInfo are dropped. For example, {1: [crewA, "x"],
        // "k": [crewB], 2: null} becomes {1: [crewA], 2: []}. A null map passes null to setCrews.
        bundleSelectView?.setCrews(crews?.let { map ->
            HashMap(map.entries.filter { it.key is Int }
                .associate { (it.key as Int) to (it.value as? List<*>).orEmpty().filterIsInstance<CrewInfo>() })
        })
    }

    fun isSelectingAddressOnMap(): Boolean {
        return mode == OrderMode.SELECT_ADDR_ON_MAP
    }

    fun isCrewSelect(): Boolean {
        return mode == OrderMode.CREW_SELECT
    }

    /**
     * True in either address mode, from the list or on the map.
     */
    fun isSelectingAddress(): Boolean {
        return isSelectingAddressFromList() || isSelectingAddressOnMap()
    }

    /**
     * Pushes the order into the one panel that belongs to the given mode and refreshes it, even if
     * that panel is on screen. It changes neither mode nor the order property. ORDER_DETAIL,
     * CANCEL_REASONS, SELECT_ADDR_ON_MAP and NONE fall through and do nothing.
     */
    fun setOrderForMode(order2: JaldaToOrder2?, mode: OrderMode) {
        when (mode) {
            OrderMode.CREW_SELECT -> {
                bundleSelectView?.order = order2
                bundleSelectView?.refresh()
            }

            OrderMode.ORDER_STATE -> {
                orderStateView?.order = order2
                orderStateView?.refresh()
            }

            OrderMode.ATTRS_INFO -> {
                attributeView?.order = order2
                attributeView?.refresh()
            }

            OrderMode.PARTNER_INFO -> {
                transporterView?.order = order2
                transporterView?.refresh()
            }

            OrderMode.COMMENT_INFO -> {
                commentView?.order = order2
                commentView?.refresh()
            }

            OrderMode.CREW_TYPE_SELECT -> {
                crewTypeSelectView?.order = order2
                crewTypeSelectView?.refresh()
            }

            OrderMode.SELECT_ADDR_FROM_LIST -> {
                addressesView?.createdSpecialOrder = order2
                addressesView?.refresh()
            }

            else -> {}
        }
    }

    /**
     * Checks the panels in a fixed order and returns the first one attached to a window, or null
     * if none is attached; when more than one is attached, the detail panel wins first.
     */
    fun getAttachedView(): View? {
        if (detailView?.isAttachedToWindow() == true) {
            return detailView
        } else if (transporterView?.isAttachedToWindow() == true) {
            return transporterView
        } else if (attributeView?.isAttachedToWindow() == true) {
            return attributeView
        } else if (commentView?.isAttachedToWindow() == true) {
            return commentView
        } else if (cancelReasonsView?.isAttachedToWindow() == true) {
            return cancelReasonsView
        } else if (orderStateView?.isAttachedToWindow() == true) {
            return orderStateView
        } else if (addressesView?.isAttachedToWindow() == true) {
            return addressesView
        } else if (bundleSelectView?.isAttachedToWindow() == true) {
            return bundleSelectView
        } else if (crewTypeSelectView?.isAttachedToWindow() == true) {
            return crewTypeSelectView
        }

        return null
    }
    /**
     * In the four editable modes this returns the panel's own copy of the order, which can differ
     * from the order property because the setter skips those panels while they are on screen. In
     * every other mode it returns null.
     */
    @get:JvmName("editedOrderValue")
    val editedOrder: JaldaToOrder2?
        get() {
            when (mode) {
                OrderMode.ATTRS_INFO -> return attributeView?.order
                OrderMode.COMMENT_INFO -> return commentView?.order
                OrderMode.CREW_TYPE_SELECT -> return crewTypeSelectView?.order
                OrderMode.SELECT_ADDR_FROM_LIST -> return addressesView?.createdSpecialOrder
                else -> {}
            }

            return null
        }

    fun getInfoTextHeight(): Int {
        // Gives 0 when there is no state panel.
        return orderStateView?.getInfoTextHeight() ?: 0
    }

    fun getItemHeight(): Int? {
        return orderStateView?.getItemHeight()
    }

    val itemHeightForSelection: Int?
        get() = orderStateView?.getItemHeightForSelection()
    val itemHeightForState: Int
        get() = getInfoTextHeight()

    /**
     * Elements that are not CrewType are dropped and the rest are copied into a new list before
     * the selection index is applied and the panel is redrawn.
     */
    fun setCrewTypes(crewTypes: ArrayList<*>, selected: Int) {
        crewTypeSelectView?.apply {
            setCrewTypes(ArrayList(crewTypes.filterIsInstance<CrewType>()))
            setSelected(selected)
            refresh()
        }
    }

    fun isOrderState(): Boolean {
        return mode == OrderMode.ORDER_STATE
    }

    /**
     * In any other mode the previous snapshot is left as it was.
     */
    fun updateAttachedView() {
        if (mode == OrderMode.ORDER_DETAIL) {
            attachedView = getAttachedView()
        }
    }

    fun isOrderDetail(): Boolean {
        return mode == OrderMode.ORDER_DETAIL
    }

    fun isCommentInfo(): Boolean {
        return mode == OrderMode.COMMENT_INFO
    }

    public override fun refresh() {
        // The detail panel is updated and redrawn on every refresh, whatever the mode.
        detailView?.order = order
        detailView?.refresh()
        when (mode) {
            OrderMode.CREW_SELECT -> {
                // Only ATTRS_INFO turns the requirements panel active; each other mode that shows
                // a panel turns it off.
                attributeView?.setActive(false)
                bundleSelectView?.let { view ->
                    view.order = order
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                    }

                    view.refresh()
                }
            }

            OrderMode.ORDER_STATE -> {
                attributeView?.setActive(false)
                orderStateView?.let { view ->
                    view.order = order
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                    }

                    view.refresh()
                }
            }

            OrderMode.ORDER_DETAIL -> {
                attributeView?.setActive(false)
                detailView?.let { view ->
                    view.order = order
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                    }

                    view.refresh()
                }
            }

            OrderMode.ATTRS_INFO -> {
                attributeView?.setActive(true)
                // This panel keeps its own edited order and is redrawn only when it is newly moved
                // into the container; comments and cancel reasons work the same way.
                attributeView?.let { view ->
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                        view.refresh()
                    }
                }
            }

            OrderMode.PARTNER_INFO -> {
                attributeView?.setActive(false)
                // The transporter panel is redrawn on each refresh but does not get the order
                // here; the order setter or setOrderForMode supplies it.
                transporterView?.let { view ->
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                    }

                    view.refresh()
                }
            }

            OrderMode.COMMENT_INFO -> {
                attributeView?.setActive(false)
                commentView?.let { view ->
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                        view.refresh()
                    }
                }
            }

            OrderMode.CANCEL_REASONS -> {
                attributeView?.setActive(false)
                cancelReasonsView?.let { view ->
                    if (!isAttachedToContainer(R.id.order_content_container, view)) {
                        attachToContainer(R.id.order_content_container, view)
                        view.refresh()
                    }
                }
            }

            // These modes leave the container as it is.
            OrderMode.CREW_TYPE_SELECT, OrderMode.SELECT_ADDR_ON_MAP -> {}

            // The addresses panel is not moved into the container here. It is redrawn only when it
            // is already on screen and canUpdateAddresses is true, and the flag is cleared so the
            // next refresh skips it.
            OrderMode.SELECT_ADDR_FROM_LIST -> if (addressesView != null && addressesView!!.isAttachedToWindow() && canUpdateAddresses) {
                canUpdateAddresses = false
                addressesView?.refresh()
            }

            else -> loggingProvider.logError(Exception("INCORRECT VIEW STATE!!!"))
        }
    }

    fun setTransporterActive(active: Boolean) {
        transporterView?.updateActiveState(active)
    }

    fun isCrewTypeSelect(): Boolean {
        return mode == OrderMode.CREW_TYPE_SELECT
    }

    fun resetCancelReasons() {
        cancelReasonsView?.resetSelection()
    }

    fun isAttributesInfo(): Boolean {
        return mode == OrderMode.ATTRS_INFO
    }

    fun setAddressesListener(listener: MenuComboAddressesView.ComboAddressesListener) {
        addressesView?.setListener(listener)
    }

    fun setAttributesListListener(listener: RequirementsView.RequirementsListener) {
        attributeView?.setListener(listener)
    }

    fun setCancelReasonsListener(listener: CancelReasonView.CancelReasonListener) {
        cancelReasonsView?.setListener(listener)
    }

    fun setCommentListener(listener: CommentView.CommentListener) {
        commentView?.setListener(listener)
    }

    fun setCrewSelectHandlers(crewSelectHandler: Function2<Int?, CrewInfo?, Unit>) {
        bundleSelectView?.setCrewSelectHandlers(crewSelectHandler)
    }

    /** The same for a handler that takes only a known position. */
    @JvmName("setCrewSelectHandlersForPosition")
    fun setCrewSelectHandlers(crewSelectHandler: (Int, CrewInfo?) -> Unit) {
        // Calls that have no position are dropped: (null, crew) does nothing, while (3, crew)
        // reaches the handler as (3, crew).
        setCrewSelectHandlers { position: Int?, crew: CrewInfo? ->
            if (position != null) crewSelectHandler(position, crew)
        }
    }

    /** Drops the shown order and the chosen cancel reason. */
    fun reset() {
        // This goes through the order setter, so panels that are off screen lose the order while
        // editable panels on screen keep theirs.
        order = null
        resetCancelReasons()
    }

    /** Lets the shown view's content spring back from an over-scroll. */
    fun resetScroll() {
        // If no panel is on screen, null is passed to releaseOverScroll.
        releaseOverScroll(getAttachedView())
    }

    fun setCrewTypeSelectListener(listener: CrewTypeSelectView.ScrollListener) {
        crewTypeSelectView?.setScrollListener(listener)
    }

    fun setEnableGpsBlock(gpsBlock: Boolean) {
        addressesView?.setEnableGpsBlock(gpsBlock)
    }

    fun setOrderDetailListener(listener: BundleDetailView.Listener) {
        detailView?.setListener(listener)
    }

    fun setScreenHeight(screenHeight: Int) {
        addressesView?.setScreenHeight(screenHeight)
    }

    fun setTransporterInfoListener(listener: TransporterInfoView.TransporterInfoListener) {
        transporterView?.setListener(listener)
    }

    fun isCancelReasons(): Boolean {
        return mode == OrderMode.CANCEL_REASONS
    }

    fun isSelectingAddressFromList(): Boolean {
        return mode == OrderMode.SELECT_ADDR_FROM_LIST
    }

    fun isPartnerInfo(): Boolean {
        return mode == OrderMode.PARTNER_INFO
    }
}
