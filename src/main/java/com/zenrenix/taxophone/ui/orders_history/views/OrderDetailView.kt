/*
 * Draws one order of the history in code, with no layout file: a pull-to-refresh layout around a
 * scroll view holding a progress bar, six text lines and nine buttons, stacked in that order.
 * setHistoryItem only stores the order. refresh, or updateView, then hides the progress, stops the
 * pull spinner, fills the lines from the order and sets the buttons that depend on it. Click
 * handlers come in through the setters, and calling a setter again replaces the handler. Apart
 * from chat, each button starts hidden and appears only through refreshButtons or its own setter.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import analytics.AnalyticsProvider
import app.payments.PaymentManager

/**
 * One order of the orders history: its number, state, addresses, time, comment and sum, with the
 * actions the screen allows for it (map, tips, repeat, change, cancel, agreement, transporter,
 * chat, the client's feedback). Pulling the page down asks the screen to load the order again.
 */
class OrderDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    /**
     * Built in code and added in the constructor; their order in the init lists is their order on
     * screen.
     */
    private val content = LinearLayout(context)
    private val progress = ProgressBar(context)
    private val titleText = TextView(context)
    private val stateText = TextView(context)
    private val addressesText = TextView(context)
    private val timeText = TextView(context)
    private val commentText = TextView(context)
    private val sumText = TextView(context)
    private val mapButton = Button(context)
    private val awardButton = Button(context)
    private val repeatButton = Button(context)
    private val updateButton = Button(context)
    private val cancelButton = Button(context)
    private val agreementButton = Button(context)
    private val transporterButton = Button(context)
    private val chatButton = Button(context)
    private val feedbackButton = Button(context)

    /**
     * The order shown. When it is null, the next refresh blanks the lines and hides the map,
     * repeat and feedback buttons.
     */
    private var historyItem: OrdersHistoryItem? = null
    /**
     * Set by setImageSelectHandler; whether it is set also decides whether the feedback button
     * shows.
     */
    private var imageSelectHandler: ((Int) -> Unit)? = null
    /**
     * Called only from showCopyMenu, when no clipboard service can be had.
     */
    private var errorHandler: (() -> Unit)? = null
    /**
     * Repeat shows only when this is set and an order is held.
     */
    private var canRepeatOrder = false

    init {
        content.orientation = LinearLayout.VERTICAL
        // One margin dimension pads all four sides.
        val padding = resources.getDimensionPixelSize(R.dimen.normal_margin)
        content.setPadding(padding, padding, padding, padding)
        progress.visibility = View.GONE
        for (view in listOf(progress, titleText, stateText, addressesText, timeText, commentText, sumText)) {
            content.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val buttons = listOf(
            mapButton to R.string.history_detail_map_button,
            awardButton to R.string.history_detail_award_button,
            repeatButton to R.string.history_detail_repeat_button,
            updateButton to R.string.history_detail_update_button,
            cancelButton to R.string.history_detail_cancel_button,
            agreementButton to R.string.history_detail_agreement_button,
            transporterButton to R.string.history_detail_transporter_button,
            chatButton to R.string.history_detail_chat_button,
            feedbackButton to R.string.history_detail_feedback_button
        )
        for ((button, text) in buttons) {
            button.setText(text)
            // Every button starts hidden. Chat is the only one made visible here, and nothing
            // shown hides it again.
            button.visibility = View.GONE
            content.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        chatButton.visibility = View.VISIBLE
        // The order's feedback opens through the screen, from its first photo.
        feedbackButton.setOnClickListener { imageSelectHandler?.invoke(0) }
        // A long press on a line copies its text.
        for (line in listOf(titleText, addressesText, commentText)) {
            // No description is passed, so the clip's label is the copied text itself. Returning
            // true marks the long press as handled.
            line.setOnLongClickListener { showCopyMenu(line.text?.toString(), null, line); true }
        }
        // The content sits in a ScrollView that fills this layout, so long pages scroll.
        val scroll = ScrollView(context)
        scroll.addView(content)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setHistoryItem(item: OrdersHistoryItem?) {
        // Only stores the order; call refresh or updateView to draw it.
        historyItem = item
    }

    fun isEmpty(): Boolean = historyItem == null

    fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    fun refresh() {
        // Stops the pull-down spinner and hides the progress bar before redrawing. The lines are
        // filled first, then the buttons that read the same order.
        isRefreshing = false
        progress.visibility = View.GONE
        fillOrderInfo()
        refreshButtons()
    }

    fun updateView() = refresh()

    /** Copies the value to the clipboard and tells so; nothing happens for an empty value. */
    fun showCopyMenu(copyValue: String?, copyDescriptionColumn: String?, columnView: View?) {
        // Null or empty text returns before the clipboard is touched.
        if (copyValue.isNullOrEmpty()) return
        // When no clipboard service is returned, the cast gives null and the failure goes to
        // errorHandler instead of copying.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            errorHandler?.invoke()
            return
        }
        // The label falls back to the value; copying an address with no description labels the
        // clip with that address.
        clipboard.setPrimaryClip(ClipData.newPlainText(copyDescriptionColumn ?: copyValue, copyValue))
        Toast.makeText(context, context.getString(R.string.history_detail_copied, copyValue), Toast.LENGTH_SHORT).show()
    }

    fun setMapClickHandler(handler: () -> Unit) {
        // Each call replaces the previous listener.
        mapButton.setOnClickListener { handler() }
    }

    fun setRefreshLayout(handler: () -> Unit) {
        setOnRefreshListener { handler() }
    }

    fun setErrorHandler(handler: () -> Unit) {
        errorHandler = handler
    }

    fun setAwardButton(visible: Boolean, handler: (() -> Unit)?) {
        // A null handler leaves the button tappable but doing nothing.
        awardButton.visibility = if (visible) View.VISIBLE else View.GONE
        awardButton.setOnClickListener { handler?.invoke() }
    }

    /** Shows the order set last; with none, the page stays blank. */
    fun fillOrderInfo() {
        val item = historyItem
        if (item == null) {
            // With no order the six lines are emptied; the buttons are left to refreshButtons.
            for (line in listOf(titleText, stateText, addressesText, timeText, commentText, sumText)) line.text = ""
            return
        }
        titleText.text = context.getString(R.string.history_detail_title, item.orderId)
        // Aborted is checked first, so an order flagged both aborted and finished shows as
        // cancelled. Any order that is neither gets the client-inside label.
        stateText.setText(
            when {
                item.isAborted -> R.string.order_history_item_canceled_label
                item.isFinished -> R.string.sp_transport_state_finish
                else -> R.string.sp_transport_state_client_inside
            }
        )
        val addresses = ArrayList<String>()
        // The departure is drawn as a departure, then the stops in order and the arrival are drawn
        // as arrivals, one per line. A departure, two stops and an arrival give four lines;
        // listOfNotNull drops a null arrival.
        item.departureAddress?.let { addresses.add(it.getAddressTitle(AddressAfterCreating.AddressPart.DEPARTURE, ", ")) }
        (item.stopsAddress + listOfNotNull(item.arrivalAddress)).forEach {
            addresses.add(it.getAddressTitle(AddressAfterCreating.AddressPart.ARRIVAL, ", "))
        }
        addressesText.text = addresses.joinToString("\n")
        // The creation time is parsed and then formatted for display; a null result leaves the
        // line empty.
        timeText.text = AnalyticsProvider.getInstance().let { it.formatDate(it.parseDate(item.createTime)) } ?: ""
        commentText.text = item.comment ?: ""
        // The comment line is hidden when the comment is null or empty.
        commentText.visibility = if (item.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The total is formatted by the payment manager and placed into the sum string.
        sumText.text = context.getString(R.string.history_detail_sum, PaymentManager.getInstance().formatAmount(item.totalSum))
    }

    /** Opens the order's feedback with its photos through the screen, from the n-th photo. */
    fun setImageSelectHandler(handler: (Int) -> Unit) {
        imageSelectHandler = handler
    }

    fun setActionButtons(repeatHandler: () -> Unit, chatHandler: () -> Unit) {
        repeatButton.setOnClickListener { repeatHandler() }
        chatButton.setOnClickListener { chatHandler() }
    }

    fun refreshButtons() {
        // Visibility is recomputed from the current state on each call. If the order has feedback
        // but no image handler is set, the feedback button stays hidden.
        repeatButton.visibility = if (canRepeatOrder && historyItem != null) View.VISIBLE else View.GONE
        mapButton.visibility = if (historyItem != null) View.VISIBLE else View.GONE
        feedbackButton.visibility = if (historyItem?.feedback != null && imageSelectHandler != null) View.VISIBLE else View.GONE
    }

    fun setCanRepeatOrder(canRepeat: Boolean) {
        canRepeatOrder = canRepeat
        // Takes effect at once rather than waiting for the next refresh.
        refreshButtons()
    }

    fun setUpdateOrderButtonVisible(visible: Boolean) {
        updateButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setCancelOrderButtonVisible(visible: Boolean) {
        cancelButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setAgreementButton(visible: Boolean, handler: () -> Unit) {
        agreementButton.visibility = if (visible) View.VISIBLE else View.GONE
        agreementButton.setOnClickListener { handler() }
    }

    fun setTransporterButton(visible: Boolean, handler: () -> Unit) {
        transporterButton.visibility = if (visible) View.VISIBLE else View.GONE
        transporterButton.setOnClickListener { handler() }
    }
}
