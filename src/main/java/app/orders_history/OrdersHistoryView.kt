/*
 * Hosts one content panel at a time inside the orders_history_view_content frame and swaps between
 * list, detail, track, chat, map, feedback, comment and award panels as the OrderDetailsView
 * methods are called. Every panel is built once during construction and kept for the life of this
 * view. Each show method calls showViewInContainer only when isViewInContainer reports that panel
 * absent, so repeated calls do not re-add it. Award calls take effect only while the award panel
 * is attached to a window, and setupTopBar must run before setTopBarTitle.
 */
package app.orders_history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import app.payments.PaymentManager
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.ui.orders_history.OrderDetailsView
import com.zenrenix.taxophone.ui.orders_history.views.OrderDetailView
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView
import award.tips.AwardTipsView
import app.jaldato.CommentView
import award.tips.DriverTrackView
import app.orderhistory.ui.OrdersHistoryChatView as OrderChatView
import award.tips.OrderFeedbackView
import award.tips.OrdersHistoryListView
import award.tips.OrdersHistoryTrackView
import kotlin.math.max

class OrdersHistoryView(context: Context) : OverScrollBaseView(context), OrderDetailsView {

    /**
     * Created on the first showSnackbar call and reused afterwards; showSnackbar and hideKeyboard
     * both dismiss it if it is showing.
     */
    private var snackbar: Snackbar? = null
    /**
     * Assigned only in setupTopBar, so calling setTopBarTitle before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBarView: TopBarView
    /**
     * The panels below are created in bindViews but not placed in the container until their show
     * method runs.
     */
    private lateinit var listView: OrdersHistoryListView
    private lateinit var detailView: OrderDetailView
    private lateinit var trackView: OrdersHistoryTrackView
    private lateinit var chatView: OrderChatView
    private lateinit var chatMapView: DriverTrackView
    private lateinit var feedbackView: OrderFeedbackView
    private lateinit var commentView: CommentView
    private lateinit var awardView: AwardTipsView
    /**
     * These five are looked up in the inflated layout by bindViews, so they are set once the
     * constructor returns.
     */
    lateinit var rootView: ConstraintLayout
    lateinit var containerFrameLayout: FrameLayout
    lateinit var waitProgress: ProgressBar
    lateinit var whiteFlapView: View
    lateinit var emptyHistoryTextView: TextView


    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls in bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.orders_history_root_view)
        containerFrameLayout = findViewById(R.id.orders_history_view_content)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)

        listView = OrdersHistoryListView(context)
        detailView = OrderDetailView(context)
        trackView = OrdersHistoryTrackView(context)
        chatView = OrderChatView(context)
        chatMapView = DriverTrackView(context)
        feedbackView = OrderFeedbackView(context)

        commentView = CommentView(context)
        awardView = AwardTipsView(context)
    }

    /**
     * Styles the shared top bar with both button backgrounds white and the title shown, then keeps
     * a reference for later title updates.
     */
    override fun setupTopBar(topBarView: TopBarView, backClickHandler: Callback?, title: String) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setButtonsVisibility(true, false)
        topBarView.applyDefaultStyle()
        topBarView.backgroundType = ButtonStyle.WHITE
        topBarView.backBackgroundType = ButtonStyle.WHITE
        // The clicked view is passed on but ignored; with a null handler the back button does
        // nothing.
        topBarView.setClickListener { onTopBarBackClick(backClickHandler, it) }
        topBarView.setTitle(title)
        topBarView.updateView()
    }

    private fun onTopBarBackClick(clickHandler: Callback?, view: View) {
        clickHandler?.call()
    }

    /**
     * These three delegate to the detail panel whichever panel is on screen.
     */
    override fun isEmpty(): Boolean = detailView.isEmpty()
    override fun showLoading() = detailView.showLoading()
    override fun refresh() = detailView.refresh()
    /**
     * A null subTitle is passed through unchanged to the top bar.
     */
    override fun setTopBarTitle(title: String, subTitle: String?) {
        topBarView.setTitles(title, subTitle)
        topBarView.updateView()
    }

    override fun setListView(refreshHandler: () -> Unit) {
        // Wraps the lambda in RefreshListener because the list panel expects its listener
        // interface.
        listView.listener = RefreshListener(refreshHandler)
    }

    override fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) = listView.setupOrdersAdapter(itemClickHandler)

    override fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) = listView.setupStateFilterTabs(tabSelectHandler)

    /**
     * Switches to the list panel, fills it, then clears the feedback and comment panels so input
     * from a previously opened order does not remain.
     */
    override fun setOrders(itemsList: ArrayList<OrdersHistoryItem>) {
        if (!isViewInContainer(R.id.orders_history_view_content, listView))
            showViewInContainer(R.id.orders_history_view_content, listView)
        listView.setOrdersListContent(itemsList)
        feedbackView.reset()
        commentView.resetComment()
    }

    /**
     * The item is not used; this only switches to the comment panel.
     */
    override fun showOrders(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.orders_history_view_content, commentView))
            showViewInContainer(R.id.orders_history_view_content, commentView)
    }

    /**
     * Does nothing unless the award panel has been attached by showOrder.
     */
    override fun hideOrders() {
        if (awardView.isAttachedToWindow) {
            awardView.showUpdatingCard()
        }
    }

    override fun showRating() {
        // Fills the empty-history text view with its message and fades it in; showFeedbackForm
        // clears the text and fades it out.
        emptyHistoryTextView.setText(R.string.activity_address_history_empty_msg)
        PinViewAnimations.setVisibleAnimated(emptyHistoryTextView, true, null)
    }

    override fun hideRating() {
        if (awardView.isAttachedToWindow) {
            awardView.resetTips()
        }
    }

    /**
     * Pushes the requirement, payment provider, listener, cards and every availability flag into
     * the award panel, then calls updateView and bindAmountInput after all setters in this order.
     * If the award panel is not attached the whole call is skipped and nothing is stored, so
     * showOrder must come first.
     */
    override fun showRating(
        requirement: Requirement?,
        paymentProvider: PaymentManager,
        listener: AwardTipsView.TipsListener?,
        cards: List<*>?,
        showCards: Boolean,
        canShowGooglePay: Boolean,
        canShowAddCard: Boolean,
        canShowSberPay: Boolean,
        canShowSBP: Boolean,
        useSimpleCards: Boolean
    ) {
        if (awardView.isAttachedToWindow) {
            awardView.setTips(requirement)
            awardView.setPaymentProvider(paymentProvider)
            awardView.setListener(listener)
            awardView.setCards(cards)
            awardView.setCanShowCards(showCards)
            awardView.setCanShowGooglePay(canShowGooglePay)
            awardView.setCanShowAddCard(canShowAddCard)
            awardView.setCanShowAddSperPay(canShowSberPay)
            awardView.setCanShowAddSBP(canShowSBP)
            awardView.setCanUseSimpleCards(useSimpleCards)
            awardView.updateView()
            awardView.bindAmountInput()
        }
    }

    /**
     * Read from the feedback panel, while setRatingValue below passes its value to the list
     * panel's filter chips.
     */
    override val ratingValue: Int
        get() = feedbackView.ratingValue

    override fun setRatingValue(ratingValue: Int) {
        listView.updateFilterChips(ratingValue)
    }

    override fun showFeedbackForm() {
        emptyHistoryTextView.setText(null)
        PinViewAnimations.setVisibleAnimated(emptyHistoryTextView, false, null)
    }

    override fun hideFeedbackForm() {
        if (awardView.isAttachedToWindow)
            awardView.scrollToOptions()
    }

    /**
     * The item is not used; this only switches to the award panel.
     */
    override fun showOrder(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.orders_history_view_content, awardView))
            showViewInContainer(R.id.orders_history_view_content, awardView)
    }

    override fun showCopyMenu(copyValue: String?, copyDescriptionColumn: String?, columnView: View?) {
        detailView.showCopyMenu(copyValue, copyDescriptionColumn, columnView)
    }

    /**
     * filterIsInstance keeps only String elements, so a list of "a", 3 and null yields just "a";
     * the selected photos are then reset to a new empty list.
     */
    override fun showFavorites(oldListCopy: List<*>) {
        feedbackView.setSendFiles(oldListCopy.filterIsInstance<String>())
        feedbackView.updateSelectedPhotos(ArrayList())
    }

    /**
     * The item is not used; this only switches to the track panel.
     */
    override fun showEditOrder(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.orders_history_view_content, trackView))
            showViewInContainer(R.id.orders_history_view_content, trackView)
    }

    /**
     * The item is not used; this only switches to the driver map panel.
     */
    override fun showCancelDialog(currentHistoryItem: OrdersHistoryItem) {
        if (!isViewInContainer(R.id.orders_history_view_content, chatMapView))
            showViewInContainer(R.id.orders_history_view_content, chatMapView)
    }

    /**
     * Forwards to the list panel's filter chip visibility together with the chip listener.
     */
    override fun setProgressVisible(isVisible: Boolean, listener: ((Int) -> Unit)?) {
        listView.showFilterChips(isVisible, listener)
    }

    override fun showSnackbar(text: String, buttonText: String?, clickHandler: (() -> Unit)?) {
        // A visible snackbar is dismissed first so the reused instance is shown again with the new
        // text and action.
        if (this.snackbar != null && this.snackbar!!.isShown()) {
            this.snackbar!!.dismiss()
        }
        if (this.snackbar == null) {
            // The text given here matters only on creation; setText below updates it on every
            // call, while the duration set here stays fixed for the reused instance.
            this.snackbar = Snackbar.make(this.rootView, text, -1)
        }
        snackbar!!.setText(text)
        var message = buttonText
        // A null buttonText falls back to the app error dialog button string, so an action button
        // is always shown.
        if (message == null) {
            message = context.getString(R.string.app_error_dialog_btn)
        }
        // setAction replaces any earlier action, so only the latest clickHandler runs.
        snackbar!!.setAction(message) { v: View -> this.onSnackbarActionClick(clickHandler, v) }
        snackbar!!.show()
    }

    private fun onSnackbarActionClick(onSnackbarActionClickListener: (() -> Unit)?, view: View) {
        // The snackbar is dismissed before the handler runs, and a null handler only dismisses it.
        snackbar!!.dismiss()
        onSnackbarActionClickListener?.invoke()
    }

    override fun getOrderCommentView(): View? {
        return commentView
    }

    override fun showOrderDetails(
        currentHistoryItem: OrdersHistoryItem,
        onAwardClickListener: (() -> Unit)?,
        addCommentClickHandler: () -> Unit,
        saveFeedbackClickHandler: () -> Unit,
        addPhotoLinkHandler: () -> Unit,
        showImageClickHandler: (Int) -> Unit,
        awardSum: Double,
        paymentManager: PaymentManager?,
    ) {
        // Показать вьюху
        feedbackView.historyItem = currentHistoryItem
        // The tip sum and all handlers are set before the panel is attached, so it shows the
        // current order's data.
        feedbackView.tipsAmount = awardSum
        feedbackView.setCommentClickHandler(addCommentClickHandler)
        feedbackView.setAwardClickHandler(onAwardClickListener)
        feedbackView.setSendCommentHandler(saveFeedbackClickHandler)
        feedbackView.setAddPhotoLinkHandler(addPhotoLinkHandler)
        feedbackView.setShowImageClickHandler(showImageClickHandler)
        // A new listener replaces the previous one on each call; only a change to visible clears
        // the comment panel's text, hiding it keeps the text.
        feedbackView.listener = object : OrderFeedbackView.FeedbackListener {
            override fun onCommentVisibilityChanged(isVisible: Boolean) {
                if (isVisible) {
                    commentView.comment = null
                }
            }
        }
        if (!isViewInContainer(R.id.orders_history_view_content, feedbackView))
            showViewInContainer(R.id.orders_history_view_content, feedbackView)
    }

    override fun showCancelledOrder(currentHistoryItem: OrdersHistoryItem) {
        // Показать вьюху
        chatView.historyItem = currentHistoryItem
        // The chat panel receives its item before it is attached.
        if (!isViewInContainer(R.id.orders_history_view_content, chatView))
            showViewInContainer(R.id.orders_history_view_content, chatView)
    }

    override fun showCardPicker() {
        // Copies the comment panel's text into the feedback panel, turning null into an empty
        // string.
        val comment = commentView.comment
        feedbackView.setCommentText(comment ?: "")
    }

    override val commentValue: String?
        get() = commentView.comment

    /**
     * Negative amounts are clamped to zero, for example -5.0 becomes 0.0 while 120.0 stays 120.0.
     */
    override val awardAmount: Double
        get() = max(awardView.awardAmount, 0.0)

    override fun hideKeyboard() {
        // Only dismisses a showing snackbar; no keyboard handling happens here.
        if (this.snackbar != null && this.snackbar!!.isShown()) {
            this.snackbar!!.dismiss()
        }
    }

    /**
     * Stored in and read from the feedback panel.
     */
    override var favoriteKind: String
        get() = feedbackView.favoriteKind
        set(kind) {
            feedbackView.favoriteKind = kind
        }

    /**
     * Returns the feedback panel's item, which showOrderDetails assigns.
     */
    override val editedHistoryItem: OrdersHistoryItem?
        get() = feedbackView.historyItem

    override fun setFeedbackWasSent(wasSent: Boolean) = feedbackView.setFeedbackWasSent(wasSent)

    /**
     * The two flags act independently: visible toggles the progress bar and blockButtons toggles
     * the white flap overlay.
     */
    override fun setButtonsEnabled(visible: Boolean, blockButtons: Boolean) {
        waitProgress.visibility = if (visible) VISIBLE else GONE
        whiteFlapView.visibility = if (blockButtons) VISIBLE else GONE
    }

    /**
     * Left empty; each panel is refreshed by the method that configures it.
     */
    override fun updateView() {}

    override fun setCardAddingAvailability(isAvailableAdd: Boolean) {
        // Ignored unless the award panel is attached.
        if (awardView.isAttachedToWindow) {
            awardView.setCardAddingAvailability(isAvailableAdd)
        }
    }

    /**
     * The listener goes to the chat panel whatever panel is currently shown.
     */
    override fun setChatListener(listener: ChatView.Listener?) {
        chatView.setChatListener(listener)
    }

    override fun showOrderActions(
        currentHistoryItem: OrdersHistoryItem,
        mapClickHandler: () -> Unit,
        errorShowHandler: () -> Unit,
        isAwardButtonVisible: Boolean,
        isRepeatButtonVisible: Boolean,
        onAwardClickListener: (() -> Unit)?,
        imageClickHandler: (Int) -> Unit,
        repeatClickHandler: () -> Unit,
        moreOptionsClickHandler: () -> Unit,
        refreshHandler: () -> Unit,
        isCancelOrderButtonVisible: Boolean,
        isUpdateOrderButtonVisible: Boolean,
        isAgreementButtonVisible: Boolean,
        agreementLoadHandler: () -> Unit,
        isTransporterButtonVisible: Boolean,
        transporterLoadHandler: () -> Unit,
    ) {
        // Runs in a fixed order: the item is set and the panel attached, handlers and the award
        // button are set before fillOrderInfo, action buttons before refreshButtons, then
        // per-button visibility, and the cancel button visibility is applied after updateView.
        detailView.setHistoryItem(currentHistoryItem)
        if (!isViewInContainer(R.id.orders_history_view_content, detailView))
            showViewInContainer(R.id.orders_history_view_content, detailView)

        detailView.setMapClickHandler(mapClickHandler)
        detailView.setRefreshLayout(refreshHandler)
        detailView.setErrorHandler(errorShowHandler)
        detailView.setAwardButton(isAwardButtonVisible, onAwardClickListener)
        detailView.fillOrderInfo()
        detailView.setImageSelectHandler(imageClickHandler)
        detailView.setActionButtons(repeatClickHandler, moreOptionsClickHandler)
        detailView.refreshButtons()
        detailView.setCanRepeatOrder(isRepeatButtonVisible)
        detailView.setUpdateOrderButtonVisible(isUpdateOrderButtonVisible)
        detailView.setAgreementButton(isAgreementButtonVisible, agreementLoadHandler)
        detailView.setTransporterButton(isTransporterButtonVisible, transporterLoadHandler)
        detailView.updateView()
        detailView.setCancelOrderButtonVisible(isCancelOrderButtonVisible)
    }

    // Forwards refresh requests of the orders list to the given handler
    private class RefreshListener(private val refreshListener: () -> Unit) : OrdersHistoryListView.OnRefreshListener {
        override fun onRefresh() = refreshListener()
    }
}
