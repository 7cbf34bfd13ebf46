/*
 * Shows an order's action buttons: cancel, driver call or auto search, and start or finish, with a
 * footer flap below them that holds either an action button or a back button. Callers set `types`,
 * `listener` and the inherited `order`, then call `updateState`. That call runs `applyTypeLayout`,
 * which animates visibility and side margins, and then `updateButtons`, which fills in icons,
 * titles and click handlers. Each click goes back out through `Listener`. All view references are
 * bound once during construction, and every later method reads them as nullable. The footer flap
 * is driven separately through `setControlsVisible` and `setActionButton`.
 */
package app.injection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager

import color.ContextColorResolver
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView
import com.zenrenix.taxophone.view.view.select_crew.BottomsPlaceholderView
import ui.TextViewHelper
import androidx.transition.ChangeBounds

class BundleControlView(context: Context) : OrderBaseView(context) {
    /**
     * Receives the clicks from the three order buttons; `onDriverButtonClick` and
     * `onStateChangeButtonClick` choose which method to call from the type that was bound when the
     * button was set up.
     */
    interface Listener {
        fun onCallClick()
        fun onStartClick()
        fun onFinishClick()
        fun onCancelClick()
        fun onAutoSearchClick()
    }
    
    /**
     * `CALL` and `AUTO_SEARCH` share the driver call button, and `START` and `FINISH` share the
     * state change button, so at most three buttons ever show; `NONE` maps to no view.
     */
    enum class ButtonType {
        NONE,
        CANCEL,
        AUTO_SEARCH,
        CALL,
        START,
        FINISH
    }
    
    /**
     * The inflated layout's `root`, used as the scene root for the bounds transition in
     * `applyTypeLayout`.
     */
    private var rootLayout: ConstraintLayout? = null
    private var cancelOrderButton: ConstraintLayout? = null
    private var driverCallButton: ConstraintLayout? = null
    private var stateChangeButton: ConstraintLayout? = null
    private var placeholderView: BottomsPlaceholderView? = null
    /**
     * Its side margins are widened or narrowed in `applyTypeLayout` depending on how many buttons
     * show.
     */
    private var buttonsContainer: ConstraintLayout? = null
    private var flapView: View? = null
    private var footerSeparator: View? = null
    private var actionButton: Button? = null
    private var backButton: ConstraintLayout? = null
    
    /**
     * Order matters for layout: `applyTypeLayout` branches on the list size and reads entries by
     * index, while `updateButtons` only checks whether each type is present.
     */
    var types: List<ButtonType>? = null
    var listener: Listener? = null
    
    /**
     * Alpha given to a button disabled through `setButtonEnabled`; enabled buttons get full
     * opacity.
     */
    private val disabledAlpha = 0.3f
    private val enabledAlpha = 1f
    
    init {
        init()
    }
    
    /**
     * Hides any button whose type is absent but never makes a button visible; visibility comes
     * from `applyTypeLayout`, which `updateState` runs first. When both types sharing a button are
     * present, `CALL` wins over `AUTO_SEARCH` and `START` wins over `FINISH`, so `[AUTO_SEARCH,
     * CALL]` binds the call icon, title and click.
     */
    private fun updateButtons() {
        val cancelBtn = types?.find { it == ButtonType.CANCEL }
        setupCancelButton(cancelBtn != null)
        
        val callBtn = types?.find { it == ButtonType.CALL }
        if (callBtn != null) {
            setupDriverCallButton(true, ButtonType.CALL)
        } else {
            val autoSearchBtn = types?.find { it == ButtonType.AUTO_SEARCH }
            if (autoSearchBtn != null) {
                setupDriverCallButton(true, ButtonType.AUTO_SEARCH)
            } else {
                setupDriverCallButton(false, ButtonType.NONE)
            }
        }
        
        val startBtn = types?.find { it == ButtonType.START }
        if (startBtn != null) {
            setupStateChangeButton(true, ButtonType.START)
        } else {
            val finishBtn = types?.find { it == ButtonType.FINISH }
            if (finishBtn != null) {
                setupStateChangeButton(true, ButtonType.FINISH)
            } else {
                setupStateChangeButton(false, ButtonType.NONE)
            }
        }
    }
    
    /**
     * Chooses visibility by list size and pairing. Unused slots become GONE when one or two
     * buttons show, but INVISIBLE when the list is empty. With one or two buttons the container
     * gets the larger margin; with three it gets the smaller one.
     */
    private fun applyTypeLayout() {
        val transition = ChangeBounds()
        // The duration is in milliseconds; the delayed transition animates the visibility and
        // margin changes made below.
        transition.setDuration(100)
        TransitionManager.beginDelayedTransition(rootLayout as ViewGroup, transition)
        
        // This early return only covers null or empty lists, so the `0` branch further down is
        // never reached through `updateState`.
        if (types.isNullOrEmpty()) {
            cancelOrderButton?.visibility = View.INVISIBLE
            driverCallButton?.visibility = View.INVISIBLE
            stateChangeButton?.visibility = View.INVISIBLE
            return
        }
        
        val count = types?.size
        // Four or more entries match no branch, which leaves visibility and margins as they were.
        when (count) {
            0 -> {
                cancelOrderButton?.visibility = View.INVISIBLE
                driverCallButton?.visibility = View.INVISIBLE
                stateChangeButton?.visibility = View.INVISIBLE
            }
            1 -> {
                // With `[NONE]` this is null, so visibility is left alone and only the margin
                // below changes.
                val button = viewFor(types!![0])
                if (button != null) {
                    // Compares view ids rather than types, so `CALL` and `AUTO_SEARCH` land in the
                    // same branch.
                    when (button.id) {
                        R.id.order_cancel_button -> {
                            cancelOrderButton?.visibility = View.VISIBLE
                            driverCallButton?.visibility = View.GONE
                            stateChangeButton?.visibility = View.GONE
                        }
                        R.id.driver_call_button -> {
                            cancelOrderButton?.visibility = View.GONE
                            driverCallButton?.visibility = View.VISIBLE
                            stateChangeButton?.visibility = View.GONE
                        }
                        R.id.state_change_button -> {
                            cancelOrderButton?.visibility = View.GONE
                            driverCallButton?.visibility = View.GONE
                            stateChangeButton?.visibility = View.VISIBLE
                        }
                    }
                }
                val margin = context.resources.getDimension(R.dimen.extra_extra_extra_large_margin).toInt()
                // The cast throws if the container's layout params are not margin params; the
                // params are reassigned and a layout is requested so the new margins take effect.
                val lp = buttonsContainer?.layoutParams as ViewGroup.MarginLayoutParams
                lp.marginStart = margin
                lp.marginEnd = margin
                buttonsContainer?.layoutParams = lp
                buttonsContainer?.requestLayout()
            }
            2 -> {
                // Pairs are matched in either order. Two entries that map to the same view, such
                // as `[START, FINISH]`, match no branch and leave visibility unchanged.
                val first = viewFor(types!![0])
                val second = viewFor(types!![1])
                if (first != null && second != null) {
                    when {
                        (first.id == R.id.order_cancel_button && second.id == R.id.driver_call_button) ||
                            (first.id == R.id.driver_call_button && second.id == R.id.order_cancel_button) -> {
                            cancelOrderButton?.visibility = View.VISIBLE
                            driverCallButton?.visibility = View.VISIBLE
                            stateChangeButton?.visibility = View.GONE
                        }
                        (first.id == R.id.driver_call_button && second.id == R.id.state_change_button) ||
                            (first.id == R.id.state_change_button && second.id == R.id.driver_call_button) -> {
                            cancelOrderButton?.visibility = View.GONE
                            driverCallButton?.visibility = View.VISIBLE
                            stateChangeButton?.visibility = View.VISIBLE
                        }
                        (first.id == R.id.order_cancel_button && second.id == R.id.state_change_button) ||
                            (first.id == R.id.state_change_button && second.id == R.id.order_cancel_button) -> {
                            cancelOrderButton?.visibility = View.VISIBLE
                            driverCallButton?.visibility = View.GONE
                            stateChangeButton?.visibility = View.VISIBLE
                        }
                    }
                }
                val margin = context.resources.getDimension(R.dimen.extra_extra_extra_large_margin).toInt()
                val lp = buttonsContainer?.layoutParams as ViewGroup.MarginLayoutParams
                lp.marginStart = margin
                lp.marginEnd = margin
                buttonsContainer?.layoutParams = lp
                buttonsContainer?.requestLayout()
            }
            // The size alone decides this branch, so every button is made visible even if the
            // three types repeat one view; `updateButtons` then hides any button whose type is
            // absent.
            3 -> {
                cancelOrderButton?.visibility = View.VISIBLE
                driverCallButton?.visibility = View.VISIBLE
                stateChangeButton?.visibility = View.VISIBLE
                val margin = context.resources.getDimension(R.dimen.extra_large_margin).toInt()
                val lp = buttonsContainer?.layoutParams as ViewGroup.MarginLayoutParams
                lp.marginStart = margin
                lp.marginEnd = margin
                buttonsContainer?.layoutParams = lp
                buttonsContainer?.requestLayout()
            }
        }
    }
    
    /**
     * With an order whose id is `0L` the cancel button shows the back-to-history icon; with no
     * order, or any other id, it shows the cancel icon.
     */
    private fun getCancelOrderImage(): Int {
        val currentOrder = order
        return if (currentOrder != null && currentOrder.getOrderId() == 0L) {
            R.drawable.ic_back_to_history
        } else {
            R.drawable.ic_order_cancel
        }
    }
    
    /**
     * Follows the same rule as `getCancelOrderImage`, so icon and title always agree for the
     * current order.
     */
    private fun getCancelOrderString(): String {
        val currentOrder = order
        return if (currentOrder != null && currentOrder.getOrderId() == 0L) {
            resources.getText(R.string.sp_transport_select_crew_cancel_button_title).toString()
        } else {
            resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
        }
    }
    
    /**
     * The single mapping from a type to the view that represents it, used by `applyTypeLayout` to
     * compare button ids.
     */
    private fun viewFor(type: ButtonType): ConstraintLayout? {
        return when (type) {
            ButtonType.CANCEL -> cancelOrderButton
            ButtonType.CALL, ButtonType.AUTO_SEARCH -> driverCallButton
            ButtonType.START, ButtonType.FINISH -> stateChangeButton
            ButtonType.NONE -> null
        }
    }
    
    /**
     * The layout is inflated without attaching and then added as a child, so `findViewById` in
     * `bindViews` only finds its views after `addView`. `initState` then hides the footer controls
     * until a caller shows them.
     */
    private fun init() {
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_bundle_control_view,
            this,
            false
        )
        
        addView(view)
        
        bindViews()
        initState()
    }
    
    private fun bindViews() {
        // Every field is nullable, so a missing id in the layout leaves that field null and the
        // matching setup silently does nothing.
        rootLayout = findViewById(R.id.root)
        cancelOrderButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        stateChangeButton = findViewById(R.id.state_change_button)
        placeholderView = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
        footerSeparator = findViewById(R.id.footer_button_separator)
        actionButton = findViewById(R.id.auth_view_start_auth)
        buttonsContainer = findViewById(R.id.buttons_container)
        backButton = findViewById(R.id.back_button)
    }
    
    private fun initState() {
        setControlsVisible(false, false)
        setupBackButton()
    }
    
    /**
     * The back button starts hidden; only `setControlsVisible` shows it, and only when the flap is
     * visible and a back button is requested.
     */
    private fun setupBackButton() {
        backButton?.visibility = View.GONE
        
        // Each button layout reuses the same child ids, so lookups are scoped to the button rather
        // than the whole view.
        val imageView = backButton?.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_back_to_history))
            TextViewHelper.applyMargin(
                imageView,
                resources.getDimension(R.dimen.normal_margin).toInt()
            )
        }
        
        val textView = backButton?.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            textView.setLimitedText(context.getString(R.string.sp_transport_select_crew_cancel_button_title))
        }
    }
    
    /**
     * Hiding returns early without rebinding anything, so the icon, title and handler from the
     * last visible setup stay on the view.
     */
    private fun setupCancelButton(visible: Boolean) {
        if (!visible) {
            cancelOrderButton?.visibility = View.GONE
            return
        }
        
        val imageView = cancelOrderButton?.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            imageView.setImageDrawable(BitmapUtils.getDrawable(context, getCancelOrderImage()))
            TextViewHelper.applyMargin(
                imageView,
                resources.getDimension(R.dimen.normal_margin).toInt()
            )
        }
        
        val textView = cancelOrderButton?.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            textView.setLimitedText(getCancelOrderString())
        }
        
        // Clicks are taken on the inner clickable background, not on the button's outer layout;
        // each call replaces the earlier listener.
        val clickable = cancelOrderButton?.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.setOnClickListener {
                onCancelButtonClick()
            }
        }
    }
    
    /**
     * The `type` given here is captured by the click handler, so a later update with a different
     * type must call this again for clicks to follow.
     */
    private fun setupDriverCallButton(visible: Boolean, type: ButtonType) {
        if (!visible) {
            driverCallButton?.visibility = View.GONE
            return
        }
        
        val imageView = driverCallButton?.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            // Any type other than `CALL` gets the auto search icon, including `NONE`, although
            // `updateButtons` only passes `NONE` together with `visible == false`.
            val drawableRes = if (type == ButtonType.CALL) {
                R.drawable.ic_phone
            } else {
                R.drawable.ic_auto_search
            }
            imageView.setImageDrawable(BitmapUtils.getDrawable(context, drawableRes))
        }
        
        val textView = driverCallButton?.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            val titleRes = if (type == ButtonType.CALL) {
                R.string.call_and_exit_dialog_call_btn
            } else {
                R.string.select_crew_view_auto_search_button
            }
            textView.setLimitedText(resources.getText(titleRes).toString())
        }
        
        val clickable = driverCallButton?.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.setOnClickListener {
                onDriverButtonClick(type)
            }
        }
    }
    
    /**
     * Mirrors `setupDriverCallButton`: `START` gets the start icon and title, and any other type
     * gets the finish ones.
     */
    private fun setupStateChangeButton(visible: Boolean, type: ButtonType) {
        if (!visible) {
            stateChangeButton?.visibility = View.GONE
            return
        }
        
        val imageView = stateChangeButton?.findViewById<ImageView>(R.id.order_button_image)
        if (imageView != null) {
            val drawableRes = if (type == ButtonType.START) {
                R.drawable.ic_action_start
            } else {
                R.drawable.ic_action_finish
            }
            imageView.setImageDrawable(BitmapUtils.getDrawable(context, drawableRes))
            TextViewHelper.applyMargin(
                imageView,
                resources.getDimension(R.dimen.normal_margin).toInt()
            )
        }
        
        val textView = stateChangeButton?.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            val titleRes = if (type == ButtonType.START) {
                R.string.state_change_button_start_text
            } else {
                R.string.finish_order_error_btn_msg
            }
            textView.setLimitedText(resources.getText(titleRes).toString())
        }
        
        val clickable = stateChangeButton?.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.setOnClickListener {
                onStateChangeButtonClick(type)
            }
        }
    }
    
    private fun onCancelButtonClick() {
        listener?.onCancelClick()
    }
    
    /**
     * Reads the listener at click time, so after `reset` nulls it the click does nothing.
     */
    private fun onDriverButtonClick(type: ButtonType) {
        if (type == ButtonType.CALL) {
            listener?.onCallClick()
        } else if (type == ButtonType.AUTO_SEARCH) {
            listener?.onAutoSearchClick()
        }
    }
    
    private fun onStateChangeButtonClick(type: ButtonType) {
        if (type == ButtonType.START) {
            listener?.onStartClick()
        } else if (type == ButtonType.FINISH) {
            listener?.onFinishClick()
        }
    }
    
    /**
     * `onShow` and `onHide` are called before the visibility change in both directions.
     */
    fun setPlaceholderVisible(visible: Boolean) {
        if (visible) {
            placeholderView?.onShow()
            placeholderView?.setVisibility(View.VISIBLE)
        } else {
            placeholderView?.onHide()
            placeholderView?.setVisibility(View.GONE)
        }
    }
    
    /**
     * Only acts while the driver call button is visible. A hidden button keeps its old enabled
     * state and alpha until it is shown and this is called again.
     */
    fun setCallButtonEnabled(enabled: Boolean) {
        if (driverCallButton?.visibility == View.VISIBLE) {
            setButtonEnabled(driverCallButton, enabled)
        }
    }
    
    /**
     * Disabling sets alpha to 0.3 and switches both the outer layout and the inner clickable
     * background off. It swaps the selector background for a plain shape and changes the text
     * color. Enabling restores all four.
     */
    private fun setButtonEnabled(button: ConstraintLayout?, enabled: Boolean) {
        if (button == null || button.visibility != View.VISIBLE) {
            return
        }
        
        button.setAlpha(if (enabled) enabledAlpha else disabledAlpha)
        button.setEnabled(enabled)
        button.setClickable(enabled)
        
        val buttonBack = button.findViewById<View>(R.id.order_button_clickable_back)
        if (buttonBack != null) {
            buttonBack.setEnabled(enabled)
            buttonBack.setClickable(enabled)
            
            if (enabled) {
                buttonBack.setBackgroundResource(R.drawable.selector_round_button)
            } else {
                buttonBack.setBackgroundResource(R.drawable.shape_round_button)
            }
        }
        
        val textView = button.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            if (enabled) {
                textView.setTextColor(ContextColorResolver.resolve(context, R.color.order_state_buttons))
            } else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
            }
        }
    }

    /** Drops the order and the buttons it showed. */
    fun reset() {
        // Clearing `types` makes `updateState` take its empty branch, so all three buttons turn
        // INVISIBLE without animation and keep their last icons and handlers.
        order = null
        types = null
        listener = null
        updateState()
    }

    /**
     * INVISIBLE here keeps the buttons' space, while `applyTypeLayout` uses GONE to collapse
     * unused slots.
     */
    override fun updateState() {
        val hasTypes = !types.isNullOrEmpty()
        if (hasTypes) {
            applyTypeLayout()
            updateButtons()
        } else {
            cancelOrderButton?.visibility = View.INVISIBLE
            driverCallButton?.visibility = View.INVISIBLE
            stateChangeButton?.visibility = View.INVISIBLE
        }
    }

    override fun onHidden() {
    }

    /**
     * Title, enabled state and handler all change together, and the same `onClick` is also wired
     * to the back button, so whichever of the two `setControlsVisible` shows fires the same
     * action.
     */
    fun setActionButton(enabled: Boolean, title: String?, onClick: (() -> Unit)?) {
        val button = actionButton
        if (button != null) {
            button.isEnabled = enabled
            button.isClickable = enabled
            button.isFocusable = enabled
            button.text = title
            // A null `onClick` still installs a listener, so the button stays clickable while
            // enabled but does nothing.
            button.setOnClickListener { onClick?.invoke() }
            setBackButtonClickHandler(onClick)
        }
    }

    /**
     * Replaces only the action button's handler; the back button keeps the one set by
     * `setActionButton`.
     */
    fun setActionButtonClickHandler(action: (() -> Unit)?) {
        actionButton?.setOnClickListener { action?.invoke() }
    }

    fun setActionButtonText(textResId: Int) {
        actionButton?.setText(textResId)
    }

    /**
     * The action and back buttons exclude each other inside the flap. For example, `(true, true)`
     * shows the flap, separator and back button and hides the action button. `(false, true)` hides
     * all four.
     */
    fun setControlsVisible(flapVisible: Boolean, hasBackButton: Boolean) {
        flapView?.visibility = if (flapVisible) View.VISIBLE else View.GONE
        footerSeparator?.visibility = if (flapVisible) View.VISIBLE else View.GONE
        actionButton?.visibility = if (flapVisible && !hasBackButton) View.VISIBLE else View.GONE
        backButton?.visibility = if (flapVisible && hasBackButton) View.VISIBLE else View.GONE
    }

    /**
     * The visibility check runs at click time, so the action fires only while the back button is
     * showing.
     */
    private fun setBackButtonClickHandler(action: (() -> Unit)?) {
        val clickable = backButton?.findViewById<View>(R.id.order_button_clickable_back)
        clickable?.setOnClickListener {
            if (backButton?.visibility == View.VISIBLE) {
                action?.invoke()
            }
        }
    }
}
