/*
 * Shows a panel of order action buttons: cancel, call, price change or acceleration, chat,
 * where-am-i, client coming and share trip. The hosting screen calls one of the update methods for
 * the order's current phase, and that method recomputes each button's visibility and enabled state
 * from the active order in OrderFacade. A typical update first stops the placeholder animation,
 * then sets button visibility from the order's state, dims and disables visible buttons for users
 * who don't own the order through setButtonState, and calls updateGuidelines, which narrows the
 * side margins when exactly two buttons show. Taps go to an OrderStatusListener, most of them only
 * while the flap view is hidden. Each call on the listener is skipped when none is set, so it must
 * be set first for the auto-start, first-display and price-edit paths to act.
 */
package com.zenrenix.taxophone.view.view.select_crew

import app.analytics.Analytics
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.Fade
import app.client.ClientInfoRepository
import color.ContextColorResolver
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import app.radius.TaxiCompanyRepository
import app.settings.CrewTypeRepository
import location.LocationProvider
import app.order.OrderFacade
import app.payments.PaymentManager
import requirements.RequirementsManager

/**
 * The layout is inflated and every button wired once in init. After that the view only changes the
 * visibility, icons, texts and enabled state of those same child views, and many public methods
 * near the end only forward to a few phase update methods.
 */
class OrderStatusView(context: Context) : OverScrollBaseView(context) {
    
    // UI Elements
    lateinit var root: ConstraintLayout
    /**
     * Its alpha is 1 in the dark theme and 0.5 otherwise, and it is made invisible while the flap
     * is shown.
     */
    lateinit var topDivider: View
    /**
     * Each button here is a ConstraintLayout holding an order_button_image, a button_text and an
     * order_button_clickable_back child that receives the taps; lookups use these ids and skip a
     * child that isn't found.
     */
    private lateinit var cancelButton: ConstraintLayout
    private lateinit var driverCallButton: ConstraintLayout
    private lateinit var accelerationButton: ConstraintLayout
    private lateinit var chatButton: ConstraintLayout
    /**
     * The unread counter badge; updateChatIcon positions it by circle radius and angle in its
     * ConstraintLayout params.
     */
    lateinit var msgCount: TextView
    private lateinit var whreAmIButton: ConstraintLayout
    private lateinit var clientComingButton: ConstraintLayout
    private lateinit var shareTripButton: ConstraintLayout
    private lateinit var guidelineStart: Guideline
    private lateinit var guidelineEnd: Guideline
    private lateinit var statusView: TextView
    /**
     * Every update method stops its animation and hides it before laying out the buttons.
     */
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * While it is visible, taps on cancel, call, where-am-i, chat and client coming are ignored,
     * and so is acceleration outside price editing.
     */
    lateinit var flapView: View

    // State variables
    private var listener: OrderStatusListener? = null
    /**
     * Makes onFirstDisplayed fire once; resetState, resetStatus and resetForNewState clear it so
     * the next updateForCrewArrived fires it again.
     */
    private var listenerNotified = false
    /**
     * Set by updateForCrewArrived, which may put a confirm or cancel icon and text on the
     * client-coming button; updateForCrewSelection then re-runs setupClientComingButton once to
     * restore that button's own icon, text and tap handler.
     */
    private var needsButtonRefresh = false
    /**
     * Read only in updateForAuctionState: the pulsing circle on the price-change button is shown
     * while this is true.
     */
    private var waitForUpdateComplete = false
    /**
     * Gates every fade transition in this view; the animate arguments have no effect while it is
     * false.
     */
    private var transitionsEnabled = false

    // Lazy drawables
    val phoneIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_phone) }
    /**
     * Each icon is loaded on first use and then reused; the setup calls in init load the ones the
     * buttons start with, and the pencil, confirm and share icons wait until an update method
     * needs them.
     */
    val accelerationIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_acceleration) }
    val clientComingIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_client_is_coming) }
    val pencilIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_pencil) }
    val confirmIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_confirm) }
    val orderCancelIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_order_cancel) }
    val shareTriplIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_share_trip) }
    val whereAmIcon: Drawable? by lazy { BitmapUtils.loadDrawable(context, R.drawable.ic_whrew_am_i_large) }

    /**
     * Inflation and binding run here, so the lateinit views are assigned before any public method
     * can be called.
     */
    init {
        initViews()
    }
    /**
     * Nothing is done here; all setup runs from init.
     */
    override fun setupView() = Unit

    fun setListener(listener: OrderStatusListener?) {
        this.listener = listener
    }

    /**
     * Takes effect at the next updateForAuctionState, which reads the flag; a pulsing circle
     * already on screen is not changed by this call.
     */
    fun setWaitForUpdateComplete(waitForUpdateComplete: Boolean) {
        this.waitForUpdateComplete = waitForUpdateComplete
    }

    /**
     * Only the tap target and the icon change; the label keeps its color, unlike with
     * setButtonState, and the button's visibility is untouched.
     */
    fun disableDriverCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 0.3f
    }

    fun enableDriverCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1f
    }

    /**
     * Undoes the dimming and disabling that performCancelAction applies when cancel is tapped.
     */
    fun enableCancelButton() {
        cancelButton.alpha = 1f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
            isEnabled = true
            isClickable = true
        }
    }

    /**
     * Has an effect only while the share button is visible, because setButtonState skips hidden
     * buttons.
     */
    fun setShareTripEnabled(enabled: Boolean) = setButtonState(shareTripButton, enabled)

    /**
     * Layout for an order that has a crew: call and chat follow the combined-chat rule, where-am-i
     * shows during the in-progress states, and client-coming, acceleration and share trip are
     * removed.
     */
    fun updateForOrderStatus(animate: Boolean) {
        // The delayed transition has to begin before any visibility changes so the fade captures
        // them.
        if (animate && transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade())

        val orderVM = OrderFacade.getInstance()

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        // The chat label must match the mode chosen just below: in combined mode the chat button
        // carries the combo text and the call button is hidden.
        updateChatButtonText()
        if (isCombinedChatMode()) {
            driverCallButton.visibility = View.GONE
            chatButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = if (hasCallableContact()) View.VISIBLE else View.GONE
            chatButton.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE
        }

        // Computed after call and chat are set, so it sees their new visibility but the previous
        // visibility of the buttons set further down.
        cancelButton.visibility = getOrderCancelVisibility()
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        whreAmIButton.visibility = if (isOrderInProgressState()) View.VISIBLE else View.GONE


        // Runs after the visibilities are set because setButtonState touches visible buttons only.
        setButtonState(cancelButton, isCurrentUserOwner())
        setButtonState(chatButton, isCurrentUserOwner())

        animateShow()
        updateGuidelines()
    }

    /**
     * Layout while crews are being chosen: client-coming shows unless chat is blocked, cancel
     * shows only with an order in progress, and the listener may be asked to auto-start when there
     * is none.
     */
    fun updateForCrewSelection(animate: Boolean) {
        if (animate && transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade())

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        updateChatButtonText()
        if (isCombinedChatMode()) {
            driverCallButton.visibility = View.GONE
            chatButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = if (hasCallableContact()) View.VISIBLE else View.GONE
            chatButton.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE
        }

        // Client-coming is tied to isChatBlocked; with no active order that check returns false
        // when the blocking check is required, so the button shows then.
        if (isChatBlocked()) {
            clientComingButton.visibility = View.GONE
        } else {
            // The refresh runs only once after updateForCrewArrived changed the button, and before
            // it is made visible.
            if (needsButtonRefresh) {
                needsButtonRefresh = false
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }

        // Without an order in progress, cancel is removed whatever isCancelAllowed says.
        if (OrderFacade.getInstance().hasOrderInProgress()) {
            cancelButton.visibility = getOrderCancelVisibility()
        } else {
            cancelButton.visibility = View.GONE
        }

        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE

        whreAmIButton.visibility = if (isOrderInProgressState()) View.VISIBLE else View.GONE

        // Guidelines are updated before the owner dimming below, which changes no visibility and
        // so cannot change the button count.
        updateGuidelines()

        // notifyListenerIdle also checks that cancelling is not allowed before it asks for
        // auto-start.
        if (!OrderFacade.getInstance().hasOrderInProgress()) notifyListenerIdle()

        setButtonState(cancelButton, isCurrentUserOwner())
        setButtonState(chatButton, isCurrentUserOwner())
        setButtonState(clientComingButton, isCurrentUserOwner())
    }

    /**
     * Layout while the order waits in the auction: the acceleration button doubles as a
     * price-change button when the listener allows it, the call button shows only outside price
     * editing, and chat, where-am-i and client-coming are hidden.
     */
    fun updateForAuctionState(animate: Boolean) {
        if (animate && transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade())

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        val changeButton = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val changeButtonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val circlePlaceHolder = accelerationButton.findViewById<View>(R.id.line_placeholder)

        // canAcceptAction is false when no listener is set, so the acceleration form is used then.
        if (canAcceptAction()) {
            // The pulse starts on the circle's background gradient on every price-edit update,
            // even when the circle is then hidden because no update is awaited.
            circlePlaceHolder?.let { placeholder ->
                ViewLayoutUtils.startColorPulse(
                    context,
                    ViewLayoutUtils.getBackgroundGradient(placeholder),
                    R.color.placeholder_color
                )
                placeholder.visibility = if (waitForUpdateComplete) View.VISIBLE else View.GONE
            }
            // Switching icon, line count and text here and back in the else branch lets one button
            // serve both roles without extra views.
            changeButton?.setImageDrawable(pencilIcon)
            changeButtonText?.apply {
                setLines(2)
                val text = context.resources.getString(R.string.aucion_change_bnt_msg)
                // The order's price (the client's offer); the payment's split is filled only at the finish.
                val totalSum = OrderFacade.getInstance().currentOrder?.totalSum ?: 0.0
                // getPromoText receives the order total, or 0.0 when there is no current order,
                // and its result fills the template's placeholder.
                val promoText = String.format(text, PaymentManager.getInstance().getPromoText(totalSum))
                // The highlight starts just after the first line break of the unformatted
                // template, so the first line stays plain and the rest, including the promo text,
                // is colored. With no line break, indexOf gives -1, the start is 0 and the whole
                // text is colored. The start is taken from the template, so it lines up only while
                // the placeholder comes after the line break.
                setText(
                    StringUtils.highlightRange(
                        promoText,
                        text.indexOf("\n") + 1,
                        promoText.length,
                        ContextCompat.getColor(context, R.color.vtm_info_text_color)
                    )
                )
            }
        } else {
            circlePlaceHolder?.visibility = View.GONE
            changeButton?.setImageDrawable(accelerationIcon)
            changeButtonText?.apply {
                setLines(1)
                // The one-line acceleration label goes through setLimitedText, while the two-line
                // price text above is set directly with setText.
                setLimitedText(context.resources.getString(R.string.select_crew_status_view_client_acceleration))
            }
        }

        // While the price can be edited the call button stays hidden even when a contact exists.
        if (hasCallableContact() && !canAcceptAction()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }

        if (hasAvailableCrewTypes() || canAcceptAction()) {
            accelerationButton.visibility = View.VISIBLE
        } else {
            accelerationButton.visibility = View.GONE
        }

        // Where-am-i is hidden only together with a chat button that was showing; if chat was
        // already gone, where-am-i keeps its visibility from the previous update.
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
            whreAmIButton.visibility = View.GONE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        // Set after all other visibilities in this method, so when cancelling is not allowed the
        // result depends on what this update left visible.
        cancelButton.visibility = getOrderCancelVisibility()
        shareTripButton.visibility = View.GONE

        setButtonState(cancelButton, isCurrentUserOwner())
        setButtonState(accelerationButton, isCurrentUserOwner())

        updateGuidelines()
    }

    /**
     * Acts only when OrderFacade has an updated order; the button shows when hasAvailableCrewTypes
     * holds and the requirements for that order's used crew type are non-empty, otherwise it is
     * removed.
     */
    fun updateAccelerationVisibility() {
        OrderFacade.getInstance().updatedOrder?.let { order ->
            val availableTypes = RequirementsManager.getInstance().getRequirements(order.usedCrewType)
            val requiresAcceleration = hasAvailableCrewTypes()
            
            if (requiresAcceleration) {
                accelerationButton.visibility = if (!availableTypes.isNullOrEmpty()) View.VISIBLE else View.GONE
            } else {
                accelerationButton.visibility = View.GONE
            }
            
            updateGuidelines()
        }
    }

    /**
     * Nothing changes while chat is unavailable or the order's state doesn't allow chat; a call
     * made then is not stored or applied later.
     */
    fun updateChatIcon(icon: Drawable?, tiny: Boolean) {
        if (OrderFacade.getInstance().isChatAvailable() && isChatStateAllowed()) {
            val orderChatImage = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            orderChatImage?.setImageDrawable(icon)

            // For the tiny icon the badge sits at radius counter_margin and angle 131, otherwise
            // at msg_count_radius and 146.3. Reassigning layoutParams and requesting layout
            // applies the new values.
            val msgCountParams = msgCount.layoutParams as ConstraintLayout.LayoutParams
            msgCountParams.circleRadius =
                (if (tiny) context.resources.getDimension(R.dimen.counter_margin) else context.resources.getDimension(R.dimen.msg_count_radius)).toInt()
            msgCountParams.circleAngle = if (tiny) 131f else 146.3f
            msgCount.layoutParams = msgCountParams
            msgCount.requestLayout()
        }
    }

    /**
     * The four order-ending handlers open the order's chat through OrderFacade and hide the
     * buttons; only this one also tells the listener to reset.
     */
    fun onOrderDeleted() {
        openOrderChat()
        // Buttons become INVISIBLE rather than GONE, so the panel keeps its size.
        hideAllButtons()
        notifyListenerReset()
        Analytics.getInstance().logPermissionGranted()
    }

    fun onOrderClosed() {
        openOrderChat()
        hideAllButtons()
        // clearButtonsState runs hideAllButtons again, so the visible result equals hideAllButtons
        // alone.
        clearButtonsState()
    }

    fun onOrderRejected() {
        openOrderChat()
        hideAllButtons()
    }

    fun onOrderFinished() {
        openOrderChat()
        hideAllButtons()
        clearButtonsState()
    }

    /**
     * True once OrderFacade reports a crew assigned, whatever the buttons currently show.
     */
    fun isOrderActive(): Boolean = OrderFacade.getInstance().isCrewAssigned()

    /**
     * Layout once the driver is on the way: acceleration, client-coming and where-am-i are
     * removed. Call is turned on when a contact exists but never turned off here, so a call button
     * left visible by an earlier update stays.
     */
    fun updateForDriverArrival(animate: Boolean) {
        // Uses a 500 ms fade, longer than the default one used by the other phase updates.
        if (animate && transitionsEnabled) {
            TransitionManager.beginDelayedTransition(root, Fade().setDuration(500L))
        }

        accelerationButton.visibility = View.GONE

        if (driverCallButton.visibility != View.VISIBLE && hasCallableContact()) {
            driverCallButton.visibility = View.VISIBLE
        }

        if (isChatEnabled()) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }

        cancelButton.visibility = getOrderCancelVisibility()
        clientComingButton.visibility = View.GONE

        whreAmIButton.visibility = View.GONE

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        updateGuidelines()

        setButtonState(cancelButton, isCurrentUserOwner())
        setButtonState(chatButton, isCurrentUserOwner())
    }

    /**
     * Layout once the crew has arrived: client-coming becomes a finish-order button when the order
     * is finishable, and share trip shows for owners when allowed. When there is no contact, no
     * chat and no finish action, every button except share trip is removed.
     */
    fun updateForCrewArrived(animate: Boolean) {
        // Marks the client-coming button for re-setup, since the branches below may give it the
        // confirm or cancel icon and text.
        needsButtonRefresh = true
        if (animate && transitionsEnabled) {
            TransitionManager.beginDelayedTransition(root, Fade().setDuration(500L))
        }

        updateChatButtonText()

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        // onFirstDisplayed fires on the first call made with a listener set; later calls skip it
        // until a reset clears listenerNotified.
        listener?.let { listener ->
            if (!listenerNotified) {
                listenerNotified = true
                listener.onFirstDisplayed()
            }
        }

        val clientComingButtonImage = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val clientComingButtonText = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        if (OrderFacade.getInstance().isOrderFinishable) {
            clientComingButton.visibility = View.VISIBLE
            clientComingButtonImage?.setImageDrawable(confirmIcon)
            clientComingButtonText?.setLimitedText(context.resources.getText(R.string.finish_order_error_btn_msg).toString())
            
        } else if (cancelButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
            clientComingButtonText?.text = null
        } else {
            clientComingButton.visibility = View.GONE
            clientComingButtonImage?.setImageDrawable(orderCancelIcon)
            clientComingButtonText?.setLimitedText(context.resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
        }
        whreAmIButton.visibility = View.GONE

        val isOwner = isCurrentUserOwner()
        if (OrderFacade.getInstance().isShareTripAllowed && isOwner) {
            val shareTripButtonImage = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val shareTripButtonText = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)
            shareTripButtonImage?.setImageDrawable(shareTriplIcon)
            shareTripButtonText?.setLimitedText(context.resources.getText(R.string.share_trip_btn_text).toString())
            shareTripButton.visibility = View.VISIBLE
        } else {
            shareTripButton.visibility = View.GONE
        }

        // Any of a contact, chat or a finish action keeps the usual buttons; otherwise they are
        // removed and the divider is reset.
        if (hasCallableContact() || isChatEnabled() || OrderFacade.getInstance().isOrderFinishable) {
            cancelButton.visibility = getOrderCancelVisibility()
            accelerationButton.visibility = View.GONE
            chatButton.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE
            driverCallButton.visibility = if (hasCallableContact()) View.VISIBLE else View.GONE
        } else {
            cancelButton.visibility = getOrderCancelVisibility()
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            
            topDivider.visibility = View.VISIBLE
            // The divider alpha is restored only while the flap is hidden; showFlap makes the
            // divider invisible and hideFlap sets the alpha itself.
            if (ThemeUtils.isDarkTheme()) {
                if (topDivider.alpha != 1f && flapView.visibility != View.VISIBLE) {
                    topDivider.alpha = 1f
                }
            } else {
                if (topDivider.alpha != 0.5f && flapView.visibility != View.VISIBLE) {
                    topDivider.alpha = 0.5f
                }
            }
            // GONE, unlike hideAllButtons, so the removed buttons free their space; share trip
            // keeps what was set above.
            hideAllButtonsGone()
        }
        // Owner dimming applies to cancel, chat and client-coming; share trip was already shown to
        // owners only.
        setButtonState(cancelButton, isOwner)
        setButtonState(chatButton, isOwner)
        setButtonState(clientComingButton, isOwner)
        updateGuidelines()
        // Unlike updateForCrewSelection, this asks for auto-start without checking for an order in
        // progress.
        notifyListenerIdle()
        // This final assignment overrides the cancel visibility set above: it ignores
        // isCancelAllowed and, since the cancel button counts itself, ends GONE when any button
        // including cancel is visible and INVISIBLE only when none is.
        cancelButton.visibility = getOrderCancelInVisibility()
    }

    /**
     * Layout right after an order is placed: call shows when a contact exists, chat when it is
     * available and the state allows it, and share trip is removed. Acceleration, client-coming
     * and where-am-i keep their previous visibility.
     */
    fun updateForNewOrder() {
        animateShake()
        if (transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade())
        // This first guideline update uses the visibilities from before this call; the one at the
        // end reflects the new ones.
        updateGuidelines()
        val hasCallable = hasCallableContact()
        driverCallButton.visibility = if (hasCallable) View.VISIBLE else View.GONE
        if (OrderFacade.getInstance().isChatAvailable() && isChatStateAllowed()) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }

        cancelButton.visibility = getOrderCancelVisibility()
        shareTripButton.visibility = View.GONE
        updateGuidelines()

    }

    /**
     * Binding must come before every setup call, since each setup reads the bound buttons, and the
     * setup calls load the initial icons and tap handlers.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)

        bindViews()
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupWhereAmIButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        updateMsgCountBackground()
        // The divider starts at alpha 1 in the dark theme and 0.5 otherwise, the same rule
        // hideFlap applies.
        topDivider.alpha = if (ThemeUtils.isDarkTheme()) 1f else 0.5f

    }

    /**
     * Every lateinit view field is assigned here; reading one before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun bindViews() {
        root = findViewById(R.id.root)
        topDivider = findViewById(R.id.top_divider)
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        accelerationButton = findViewById(R.id.acceleration_button)
        chatButton = findViewById(R.id.chat_button)
        msgCount = findViewById(R.id.msg_count)
        whreAmIButton = findViewById(R.id.where_am_i_button)
        clientComingButton = findViewById(R.id.client_coming_button)
        shareTripButton = findViewById(R.id.share_trip_button)
        guidelineStart = findViewById(R.id.guideline_0)
        guidelineEnd = findViewById(R.id.guideline_1)
        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    private fun setupCancelButton() {
        cancelButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(orderCancelIcon)
            // Only the cancel icon gets its padding enlarged, by PADDING_INCREASE_KOEFFICIENT.
            enlargeIconPadding(this)
        }
        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
        )
        // The tap goes to the inner clickable child, so enabling or disabling that child decides
        // whether the button reacts.
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onCancelClick(it)
        }
    }

    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(phoneIcon)
        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources.getText(R.string.call_and_exit_dialog_call_btn).toString()
        )
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            onDriverCallClick(it)
        }
    }

    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
            accelerationIcon
        )
        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())
        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener { onAccelerationClick(it) }
    }

    private fun setupWhereAmIButton() {
        whreAmIButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(whereAmIcon)
        whreAmIButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.where_am_i_btn_text).toString())
        whreAmIButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener { onWhereAmIClick(it) }
    }

    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(clientComingIcon)
        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())
        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener { onClientComingClick(it) }
    }

    /**
     * Chat uses its own ids: chat_button_clickable takes the taps. Its icon comes later through
     * updateChatIcon, and its label can switch to the combo text in updateChatButtonText.
     */
    private fun setupChatButton() {
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
            ?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())
        chatButton.findViewById<View>(R.id.chat_button_clickable)
            ?.setOnClickListener { onChatClick(it) }
    }

    /**
     * Only the tap handler is set here; updateForCrewArrived supplies the icon and text when it
     * shows the button.
     */
    private fun setupShareTripButton() {
        shareTripButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.setOnClickListener { onShareTripClick(it) }
    }

    /**
     * The badge background is the count-background shape filled with the accent color.
     */
    private fun updateMsgCountBackground() {
        val shape = ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        shape.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = shape
        msgCount.postInvalidate()
    }

    /**
     * The flap hides the buttons' purpose, so a cancel tap while it is shown does nothing.
     */
    private fun onCancelClick(view: View) {
        if (flapView.visibility != View.VISIBLE) {
            performCancelAction()
        }
    }

    /**
     * A call tap is passed on as onTopBarClick; the listener decides whom to call.
     */
    private fun onDriverCallClick(view: View) {
        if (flapView.visibility != View.VISIBLE) {
            listener?.onTopBarClick()
        }
    }

    /**
     * With price editing allowed, a tap asks for the price editor regardless of flap or ownership.
     * Otherwise it asks for acceleration only for the owner with the flap hidden, and logs the tap
     * twice through Analytics.
     */
    private fun onAccelerationClick(view: View) {
        listener?.let { listener ->
            if (canAcceptAction()) {
                listener.onPriceEditRequested()
            } else if (flapView.visibility != View.VISIBLE && isCurrentUserOwner()) {
                listener.onAccelerationRequested()
                Analytics.getInstance().logInit()
                logAccelerateClick()
            }
        }
    }

    private fun onWhereAmIClick(view: View) {
        if (flapView.visibility != View.VISIBLE) {
            listener?.onWhereAmIRequested()
        }
    }

    /**
     * The order state picks the callback: crew_at_place confirms the crew's arrival and logs it,
     * client_inside confirms the client is inside, and any other state does nothing.
     */
    private fun onClientComingClick(view: View) {
        if (flapView.visibility != View.VISIBLE && isCurrentUserOwner()) {
            if (isCrewAtPlace()) {
                listener?.onCrewArrivedConfirmed()
                Analytics.getInstance().logDebugEvent()
                logClientComing()
            } else if (isClientInside()) {
                listener?.onClientInsideConfirmed()
            }
        }
    }

    /**
     * Only owners with the flap hidden can open chat; each opening is logged.
     */
    private fun onChatClick(view: View) {
        if (flapView.visibility != View.VISIBLE && isCurrentUserOwner()) {
            listener?.onChatOpened()
            logChatOpen()
        }
    }

    /**
     * Unlike the other taps, this one checks neither the flap nor ownership, only that OrderFacade
     * allows sharing.
     */
    private fun onShareTripClick(view: View) {
        if (OrderFacade.getInstance().isShareTripAllowed()) {
            listener?.onShareTripRequested()
        }
    }

    /**
     * The event carries an empty Bundle; only the event name tells these events apart.
     */
    private fun logAccelerateClick() {
        Analytics.getInstance().logEvent("on_accelerate_click", Bundle())
    }

    private fun logChatOpen() {
        Analytics.getInstance().logEvent("on_chat_open", Bundle())
    }

    private fun logClientComing() {
        Analytics.getInstance().logEvent("on_client_coming", Bundle())
    }

    /**
     * Auto-start is requested only while cancelling is not allowed; with no listener the call is
     * skipped.
     */
    private fun notifyListenerIdle() {
        if (!OrderFacade.getInstance().isCancelAllowed()) {
            listener?.onAutoStartRequested()
        }
    }

    private fun notifyListenerReset() {
        listener?.onReset()
    }

    /**
     * A missing listener counts as not allowing the action.
     */
    private fun canAcceptAction() = listener?.isActionAllowed() ?: false

    /**
     * With no active order the user counts as owner, so buttons stay enabled before an order
     * exists.
     */
    private fun isCurrentUserOwner(): Boolean {
        return OrderFacade.getInstance().activeOrder?.isOrderOwner ?: true
    }

    /**
     * Both state checks give false with no active order.
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderFacade.getInstance().activeOrder ?: return false
        return order.state == "crew_at_place"
    }

    private fun isClientInside(): Boolean {
        val order = OrderFacade.getInstance().activeOrder ?: return false
        return order.state == "client_inside"
    }

    /**
     * Decides whether acceleration is offered: a combined order, or an order in any state other
     * than new or driver_refused, gets false at once.
     */
    private fun hasAvailableCrewTypes(): Boolean {
        val order = OrderFacade.getInstance().activeOrder

        if (order != null && order.isPartOfCombined) return false
        if (order != null && order.state != "new" && order.state != "driver_refused") return false

        // Without an order, or without a crew group in it, the current crew type is used
        val crewType = if (order != null) {
            val crewGroupId = order.crewGroupId
            if (crewGroupId > 0) CrewTypeRepository.getInstance().getCrewTypeById(crewGroupId)
            else CrewTypeRepository.getInstance().currentCrewType
        } else {
            CrewTypeRepository.getInstance().currentCrewType
        }

        // True when the chosen crew type has requirements; a null or empty result gives false.
        val requirements = RequirementsManager.getInstance().getRequirements(crewType)
        return !requirements.isNullOrEmpty()
    }

    /**
     * Counts only VISIBLE among the seven buttons; INVISIBLE and GONE ones are not counted.
     */
    private fun hasExactlyTwoButtonsVisible(): Boolean {
        var numberVisible = 0

        if (cancelButton.visibility == View.VISIBLE) numberVisible++
        if (driverCallButton.visibility == View.VISIBLE) numberVisible++
        if (accelerationButton.visibility == View.VISIBLE) numberVisible++
        if (chatButton.visibility == View.VISIBLE) numberVisible++
        if (clientComingButton.visibility == View.VISIBLE) numberVisible++
        if (shareTripButton.visibility == View.VISIBLE) numberVisible++
        if (whreAmIButton.visibility == View.VISIBLE) numberVisible++

        return numberVisible == 2
    }

    /**
     * INVISIBLE keeps every button's space, so the panel doesn't shrink; the placeholder is
     * stopped and removed.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        whreAmIButton.visibility = View.INVISIBLE
        placeholder.stopAnimation()
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.INVISIBLE
        
    }

    /**
     * Share trip is not touched here; callers set it themselves.
     */
    private fun hideAllButtonsGone() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        whreAmIButton.visibility = View.GONE
    }

    /**
     * A crew is reported only after the order has left the new and driver_refused states; before
     * that, or with no active order, the result is null.
     */
    private fun getAssignedCrew(): CrewInfo? {
        val order = OrderFacade.getInstance().activeOrder ?: return null
        val state = OrderFacade.getInstance().activeOrder?.state
        return if (state != null && state != "new" && state != "driver_refused") {
            order.assignedCrew
        } else null
    }

    /**
     * Null when no crew is reported or the crew has no phone.
     */
    private fun getDriverPhone(): String? = getAssignedCrew()?.driverPhone

    /**
     * Prefers the current client's dispatcher phone when it is non-empty, then the company display
     * phone for LocationProvider's currentVtm, and returns null when both are empty.
     */
    fun getDispatcherPhone(): String? {
        val clientInfo = ClientInfoRepository.getInstance().currentClient
        if (clientInfo != null && clientInfo.dispatcherPhone.isNotEmpty()) {
            return clientInfo.dispatcherPhone
        }
        val currentVtm = LocationProvider.getInstance().currentVtm
        return if (!TextUtils.isEmpty(
                TaxiCompanyRepository.getInstance().getPhoneForDisplay(currentVtm)
            )
        ) TaxiCompanyRepository.getInstance().getPhoneForDisplay(currentVtm) else null
    }

    /**
     * && binds tighter than ||, so this is true when a crew is assigned with crew info, or when
     * either a driver or a dispatcher phone is found.
     */
    private fun hasCallableContact(): Boolean {
        val assignedCrew = OrderFacade.getInstance().getCrewInfo()
        val crewAssigned = OrderFacade.getInstance().isCrewAssigned()
        val driverPhone = hasDriverPhone()
        val dispatcherPhone = hasDispatcherPhone()
        return crewAssigned && assignedCrew != null || driverPhone || dispatcherPhone
    }

    /**
     * Returns true when the blocking check isn't required, false with no active order, true in any
     * state other than crew_at_place, and otherwise true only for a positive order id with a
     * pending payment.
     */
    private fun isChatBlocked(): Boolean {
        val orderVM = OrderFacade.getInstance()
        val billingBlockingAllowed = orderVM.isBlockingCheckRequired()
        if (!billingBlockingAllowed) return true
        val order = orderVM.activeOrder ?: return false
        if (order.state != "crew_at_place") return true
        val orderId = order.orderId
        return orderId > 0 && OrderFacade.getInstance().isPaymentPending(orderId.toString() + "")
    }

    private fun isChatEnabled(): Boolean = OrderFacade.getInstance().isChatAvailable() && isChatStateAllowed()

    /**
     * The allowed states come from CreatedOrder.userCanUseChatStates; with no active order chat is
     * not allowed.
     */
    private fun isChatStateAllowed(): Boolean {
        val order = OrderFacade.getInstance().activeOrder ?: return false
        return CreatedOrder.userCanUseChatStates().contains(order.state)
    }

    /**
     * Orders without a positive id are skipped, so nothing is marked read before the order has
     * one.
     */
    fun notifyOrderRead() {
        OrderFacade.getInstance().getActiveOrder()?.let {
            if (it.orderId > 0) {
                OrderFacade.getInstance().markAsRead(it.orderId.toString())
            }
        }
    }

    fun hasDispatcherPhone(): Boolean = !TextUtils.isEmpty(getDispatcherPhone())

    fun hasDriverPhone(): Boolean = !TextUtils.isEmpty(getDriverPhone())

    /**
     * Since !isChatBlocked needs crew_at_place and isOrderInProgressState needs chat enabled, this
     * holds only in crew_at_place, with cancelling allowed, a contact present and no pending
     * payment for a positive order id.
     */
    fun isCombinedChatMode(): Boolean = (OrderFacade.getInstance().isCancelAllowed
            && isChatEnabled() && hasCallableContact()
            && isOrderInProgressState() && !isChatBlocked())

    /**
     * Chat opens only for an active order with a positive id.
     */
    private fun openOrderChat() {
        OrderFacade.getInstance().activeOrder?.let { order ->
            if (order.orderId > 0) {
                OrderFacade.getInstance().openChat(order.orderId.toString() + "")
            }
        }
    }

    /**
     * Keeps the chat label in step with isCombinedChatMode; every update that uses combined mode
     * calls this first.
     */
    private fun updateChatButtonText() {
        val textView = chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (isCombinedChatMode()) {
            textView?.setLimitedText(
                resources.getText(R.string.order_status_combo_chat_button_message).toString()
            )
        } else {
            textView?.setLimitedText(
                resources.getText(R.string.order_status_chat_button_message).toString()
            )
        }
    }

    // Visible while cancelling is allowed; otherwise gone if any button is shown, invisible if none is
    private fun getOrderCancelVisibility(): Int {
        // Example: with cancelling not allowed, chat visible and the rest gone, the result is
        // GONE; with every button gone it is INVISIBLE, keeping the cancel slot's space. The
        // cancel button counts itself, so a visible cancel yields GONE.
        if (OrderFacade.getInstance().isCancelAllowed) {
            return View.VISIBLE
        }
        return if (cancelButton.visibility == View.VISIBLE || driverCallButton.visibility == View.VISIBLE || accelerationButton.visibility == View.VISIBLE || chatButton.visibility == View.VISIBLE || clientComingButton.visibility == View.VISIBLE || whreAmIButton.visibility == View.VISIBLE || shareTripButton.visibility == View.VISIBLE) {
            View.GONE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * Same visibility test as getOrderCancelVisibility, without the isCancelAllowed check.
     */
    private fun getOrderCancelInVisibility(): Int {
        return if (cancelButton.visibility == View.VISIBLE || driverCallButton.visibility == View.VISIBLE || accelerationButton.visibility == View.VISIBLE || chatButton.visibility == View.VISIBLE || clientComingButton.visibility == View.VISIBLE || whreAmIButton.visibility == View.VISIBLE || shareTripButton.visibility == View.VISIBLE) {
            View.GONE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * Covers crew_assigned, moving_to_source_address and crew_at_place, and only while chat is
     * enabled, so where-am-i depends on chat availability too.
     */
    private fun isOrderInProgressState(): Boolean {
        val order = OrderFacade.getInstance().activeOrder
        val state = order?.state

        return isChatEnabled() && state != null && (state == "crew_assigned"
                || state == "moving_to_source_address" || state == "crew_at_place")

    }

    fun hideButtonsOnly() = hideAllButtons()

    /**
     * Hides client-coming and recomputes the guidelines, fading only when asked and transitions
     * are enabled.
     */
    fun hideClientComing(animate: Boolean) {
        if (animate && transitionsEnabled) TransitionManager.beginDelayedTransition(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * The text is cleared before the hide animation; its end callback sets the status GONE.
     */
    fun clearStatusAnimated() {
        statusView.text = null
        PinViewAnimations.setVisibleAnimated(statusView, false) { hideStatusText() }
    }

    private fun hideStatusText() {
        statusView.visibility = View.GONE
        statusView.text = null
    }

    /**
     * Fills the price-change template's placeholder with a single space, so the label carries no
     * promo text.
     */
    fun setAccelerationText() {
        val buttonText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val text = resources.getString(R.string.aucion_change_bnt_msg)
        buttonText?.text = String.format(text, " ")
    }

    /**
     * The status text is set first, then faded in, and the end callback makes it VISIBLE.
     */
    private fun showUnavailableStatus() {
        placeholder.stopAnimation()
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)

        PinViewAnimations.setVisibleAnimated(statusView, true) { showStatusView() }
    }

    fun clearListener() {
        listener = null
    }

    // ---- What the crew screen asks of the panel ----

    /** The panel folds to its status line: the buttons go. */
    fun collapseStatus() = hideAllButtons()

    /** The status text and buttons go while the order is made again. */
    fun clearStatus() {
        hideAllButtons()
        clearStatusAnimated()
    }

    /** Calling waits while a call back is due within the minute. */
    fun disableCallButtons() = disableDriverCallButton()

    /**
     * Restores the call button's tap target and full icon opacity.
     */
    fun enableCallButtons() = enableDriverCallButton()

    fun collapsePanel() = hideAllButtons()

    /**
     * Recomputes the buttons for the current order, which may also ask the listener to auto-start.
     */
    fun expandPanel() = updateButtonsForOrder()

    /** Running transitions and the placeholder's animation stop. */
    fun stopAnimations() {
        // Ends transitions pending on root so the views jump to their final state.
        TransitionManager.endTransitions(root)
        placeholder.stopAnimation()
    }

    /** Back to a panel without buttons or status, ready to notify the screen again. */
    fun resetState() {
        // The flag is cleared first so the next updateForCrewArrived notifies the listener again.
        listenerNotified = false
        hideAllButtons()
        hideStatusText()
    }

    fun hasCombinedOrder(): Boolean = OrderFacade.getInstance().isCombined()

    /**
     * Makes the panel visible and then recomputes its buttons.
     */
    fun showPanel() {
        visibility = View.VISIBLE
        updateButtonsForOrder()
    }

    fun setChatIcon(icon: Drawable?, tiny: Boolean) = updateChatIcon(icon, tiny)

    /** The call back ended: calling is offered again. */
    fun onCallBackStopped() = enableDriverCallButton()

    /** The trip can be shared once the crew's details are shown. */
    fun setDetailsVisible(visible: Boolean) {
        // Hiding the details always removes share trip, whatever OrderFacade allows.
        shareTripButton.visibility =
            if (visible && OrderFacade.getInstance().isShareTripAllowed()) View.VISIBLE else View.GONE
        updateGuidelines()
    }

    /**
     * Same as updateForOrderStatus without a fade.
     */
    fun refreshState() = updateForOrderStatus(false)

    fun setCancelEnabled(enabled: Boolean) {
        // Disabling goes through setButtonState, which skips a hidden cancel button, while
        // enabling always restores the alpha and the clickable child.
        if (enabled) enableCancelButton() else setButtonState(cancelButton, false)
    }

    /** The height floor goes before the panel grows to full screen. */
    fun prepareForMaximize() = resetMinHeight()

    fun onStateChanged(changed: Boolean) = updateForOrderStatus(changed)

    fun reset() = resetStatus(false)

    fun clearState() = clearButtonsState()

    fun updateStateChanged(changed: Boolean) = updateForAuctionState(changed)

    /** After the crew state moved on from "available", the panel shows the crew choice again. */
    fun updateCrewAvailability(stateChanged: Boolean) {
        // A changed state runs the full crew-selection layout with a fade; otherwise the order
        // buttons are recomputed without one.
        if (stateChanged) updateForCrewSelection(true) else updateButtonsForOrder()
    }

    /** The crew is arriving: the panel switches to the arrival buttons. */
    fun startArrivingAnimation() = updateForDriverArrival(true)

    /**
     * An assigned crew selects the order-status layout, otherwise the crew-selection layout.
     */
    fun updateForCreatedOrder(changed: Boolean, crewAssigned: Boolean) {
        if (crewAssigned) updateForOrderStatus(changed) else updateForCrewSelection(changed)
    }

    fun updateForActiveOrder(changed: Boolean) = updateForOrderStatus(changed)

    fun updateForAuction(changed: Boolean) = updateForAuctionState(changed)

    /** A restored order not yet accepted shows its buttons as they were. */
    fun showRestoredOrder() = updateButtonsForOrder()

    fun updateForSelection(changed: Boolean) = updateForCrewSelection(changed)

    /**
     * Toggles only the call button's tap target and icon opacity.
     */
    fun setCallAvailable(available: Boolean) {
        if (available) enableDriverCallButton() else disableDriverCallButton()
    }

    fun updateCallAvailable(available: Boolean) = setCallAvailable(available)

    fun refreshStatus() = updateForOrderStatus(true)

    fun setShareEnabled(enabled: Boolean) = setShareTripEnabled(enabled)

    /**
     * Hides the buttons, shows the unavailable status, and clears listenerNotified so the next
     * updateForCrewArrived notifies the listener again.
     */
    fun resetStatus(animate: Boolean) {
        if (animate && transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade())
        hideAllButtons()
        showUnavailableStatus()
        listenerNotified = false
    }

    /**
     * Removes the height floor so the root can shrink to its content.
     */
    fun resetMinHeight() {
        root.minimumHeight = 0
        requestLayout()
    }

    /**
     * The floor is the order_control_buttons_bottom_min_height dimension, truncated from float to
     * int.
     */
    fun applyMinHeight() {
        root.minimumHeight = resources.getDimension(R.dimen.order_control_buttons_bottom_min_height).toInt()
        requestLayout()
    }

    private fun animateShow() = ViewLayoutUtils.setWrapContentHeight(this)

    private fun animateShake() = ViewLayoutUtils.setHeightToMeasuredPlus(this, -10)

    private fun showStatusView() {
        statusView.visibility = View.VISIBLE
    }

    /**
     * Restores the divider with the theme's alpha once the flap no longer covers the panel.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = if (ThemeUtils.isDarkTheme()) 1f else 0.5f
    }

    /**
     * The divider is made INVISIBLE, keeping its space, while the flap is shown.
     */
    fun showFlap() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }


    /**
     * Dims and disables cancel before notifying, so repeat taps don't reach the listener again;
     * enableCancelButton undoes it. Nothing happens for non-owners or when no listener is set.
     */
    private fun performCancelAction() {
        if (listener != null && isCurrentUserOwner()) {
            cancelButton.alpha = 0.3f
            cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
                isEnabled = false
                isClickable = false
            }
            listener!!.onCancelRequested()
        }
    }

    /**
     * Clears the first-display flag, the placeholder and share trip before the auction layout is
     * rebuilt.
     */
    fun resetForNewState(animate: Boolean) {
        listenerNotified = false
        placeholder.stopAnimation()
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.GONE
        updateForAuctionState(animate)
    }

    /**
     * Same layout as updateForOrderStatus, except that no fade is begun, cancel is computed before
     * call and chat are set, and the listener may be asked to auto-start at the end.
     */
    fun updateButtonsForOrder() {
        val orderVM = OrderFacade.getInstance()

        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        // Computed against the visibilities left by the previous update, since this method hasn't
        // changed the other buttons yet.
        cancelButton.visibility = getOrderCancelVisibility()

        updateChatButtonText()
        if (isCombinedChatMode()) {
            driverCallButton.visibility = View.GONE
            chatButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = if (hasCallableContact()) View.VISIBLE else View.GONE
            chatButton.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE
        }

        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        whreAmIButton.visibility = if (isOrderInProgressState()) View.VISIBLE else View.GONE

        setButtonState(cancelButton, isCurrentUserOwner())
        setButtonState(chatButton, isCurrentUserOwner())

        animateShow()
        updateGuidelines()

        notifyListenerIdle()
    }

    fun clearButtonsState() {
        hideAllButtons()
    }

    fun resetButtonsState() = hideAllButtons()

    /**
     * Hidden buttons are left alone, so a button must be VISIBLE before this call. A disabled
     * button gets alpha 0.3, a static shape background and the primary text color; an enabled one
     * gets the selector background and the resolved order_state_buttons color.
     */
    private fun setButtonState(button: ConstraintLayout, enabled: Boolean) {
        if (button.visibility == View.VISIBLE) {
            button.alpha = if (enabled) 1.0f else 0.3f
            button.isEnabled = enabled
            button.isClickable = enabled

            button.findViewById<View>(R.id.order_button_clickable_back)?.apply {
                isEnabled = enabled
                isClickable = enabled
                setBackgroundResource(
                    if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button
                )
            }

            button.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
                if (enabled) {
                    setTextColor(ContextColorResolver.resolve(context, R.color.order_state_buttons))
                } else {
                    setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
                }
            }
        }
    }

    /**
     * Layout params are reassigned only when a percent changes, so nothing is re-laid out while
     * the button count stays on the same side of two.
     */
    private fun updateGuidelines() {
        if (transitionsEnabled) TransitionManager.beginDelayedTransition(root, Fade().setDuration(500L))

        var guidelineParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startGuidelinePercent = getStartGuidelinePercent()
        if (guidelineParams.guidePercent != startGuidelinePercent) {
            guidelineParams.guidePercent = startGuidelinePercent
            guidelineStart.layoutParams = guidelineParams
        }

        guidelineParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endGuidelinePercent = getEndGuidelinePercent()
        if (guidelineParams.guidePercent != endGuidelinePercent) {
            guidelineParams.guidePercent = endGuidelinePercent
            guidelineEnd.layoutParams = guidelineParams
        }
    }

    /**
     * Example: with exactly two buttons visible the guidelines sit at 0.12 and 0.88 of the parent;
     * with any other count, zero and one included, at 0.07 and 0.93.
     */
    private fun getStartGuidelinePercent(): Float =
        if (hasExactlyTwoButtonsVisible()) START_GUIDELINE_BOUNDARY
        else START_GUIDELINE_DEFAULT

    private fun getEndGuidelinePercent(): Float =
        if (hasExactlyTwoButtonsVisible()) END_GUIDELINE_BOUNDARY
        else END_GUIDELINE_DEFAULT

    /**
     * Layout after a rejection: only call, when a contact exists, and cancel can remain; chat,
     * client-coming, acceleration and share trip are removed, and where-am-i keeps its previous
     * visibility.
     */
    fun updateForRejectedState(animated: Boolean, hasDriverPhoneNumber: Boolean) {
        if (animated && transitionsEnabled) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        placeholder.stopAnimation()
        placeholder.visibility = View.GONE

        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE

        driverCallButton.visibility = if (hasCallableContact()) View.VISIBLE else View.GONE

        cancelButton.visibility = getOrderCancelVisibility()

        setButtonState(cancelButton, isCurrentUserOwner())

        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Each side is multiplied by 1.25 and truncated: 8 px becomes 10, and 10 px becomes 12 from
     * 12.5.
     */
    private fun enlargeIconPadding(imageView: ImageView) {
        imageView.setPadding(
            (imageView.paddingLeft * PADDING_INCREASE_KOEFFICIENT).toInt(),
            (imageView.paddingTop * PADDING_INCREASE_KOEFFICIENT).toInt(),
            (imageView.paddingRight * PADDING_INCREASE_KOEFFICIENT).toInt(),
            (imageView.paddingBottom * PADDING_INCREASE_KOEFFICIENT).toInt()
        )
        imageView.requestLayout()
    }

    interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    interface Callback {
        fun run()
    }

    interface SuccessCallback {
        fun onSuccess()
    }

    /** Which status panel asked for a sync, so a failure is reported back to it. */
    enum class Mode {
        ORDER_STATUS,
        CANCEL_REASONS
    }

    /**
     * Taps map to callbacks: cancel to onCancelRequested, call to onTopBarClick, acceleration to
     * onPriceEditRequested or onAccelerationRequested, chat to onChatOpened, where-am-i to
     * onWhereAmIRequested, client-coming to onCrewArrivedConfirmed or onClientInsideConfirmed, and
     * share to onShareTripRequested.
     */
    interface OrderStatusListener {
        fun onTopBarClick()

        fun onPriceEditRequested()

        fun onAutoStartRequested()

        fun onAccelerationRequested()

        fun onCancelRequested()

        fun onChatOpened()

        fun onReset()

        fun onFirstDisplayed()

        /**
         * Asked on every auction update and every acceleration tap, so its answer can change
         * between them and pick a different button mode.
         */
        fun isActionAllowed(): Boolean

        fun onCrewArrivedConfirmed()

        fun onWhereAmIRequested()

        fun onClientInsideConfirmed()

        fun onShareTripRequested()
    }
    /**
     * Guideline fractions of the parent and the padding multiplier for the cancel icon.
     */
    companion object {
        private const val START_GUIDELINE_DEFAULT = 0.07f
        private const val START_GUIDELINE_BOUNDARY = 0.12f
        private const val END_GUIDELINE_DEFAULT = 0.93f
        private const val END_GUIDELINE_BOUNDARY = 0.88f
        private const val PADDING_INCREASE_KOEFFICIENT = 1.25
    }
}
