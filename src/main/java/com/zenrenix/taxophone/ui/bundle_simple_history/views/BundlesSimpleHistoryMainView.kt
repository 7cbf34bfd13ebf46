/*
 * Hosts the views of the bundle orders screen and swaps one child at a time into the
 * orders_history_view_content container: the orders list, an order's detail, or the feedback form.
 * The presenter drives it through BundlesSimpleHistoryDetailsView. setOrders and clearItems
 * maintain orders, which the list renders and tap positions refer to, while the detail and
 * feedback calls switch the container's child through show. The top bar must be handed over in
 * setupTopBarWithTitle before setTopBarTitle has any effect. Several interface methods here are
 * empty or only store a value.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import app.jaldato.CommentView
import award.tips.OrderFeedbackView
import award.tips.OrdersHistoryListView
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryDetailsView
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView
import com.zenrenix.taxophone.ui.orders_history.views.OrderDetailView
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView

/**
 * The orders of one bundle: the list, an order's details and the feedback form, one at a time in
 * orders_history_view_content (the layout of the orders history screen).
 */
class BundlesSimpleHistoryMainView(context: Context) : OverScrollBaseView(context), BundlesSimpleHistoryDetailsView {

    private var snackbar: Snackbar? = null
    private var topBarView: TopBarView? = null
    /**
     * The list's own copy of the orders; tap positions from the list index into it.
     */
    private val orders = ArrayList<OrdersHistoryItem>()
    /**
     * Stored by showEditDialog and setEditedItem and returned by getEditedHistoryItem; nothing
     * else in this class reads it.
     */
    private var editedItem: OrdersHistoryItem? = null
    private val listView: OrdersHistoryListView
    private val detailView: OrderDetailView
    private val feedbackView: OrderFeedbackView
    private val commentView: CommentView
    private val rootView: ConstraintLayout
    private val waitProgress: ProgressBar
    private val whiteFlapView: View
    private val emptyHistoryTextView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_main_view, this, true)
        rootView = findViewById(R.id.orders_history_root_view)
        waitProgress = findViewById(R.id.orders_history_white_progress)
        whiteFlapView = findViewById(R.id.orders_history_white_flap)
        emptyHistoryTextView = findViewById(R.id.history_empty)
        // These views are built in code and enter the container only when show puts them there.
        listView = OrdersHistoryListView(context)
        detailView = OrderDetailView(context)
        feedbackView = OrderFeedbackView(context)
        commentView = CommentView(context)
    }

    private fun show(view: View) {
        // Adds the view only when it is not already in the container, so repeated calls for the
        // view already showing do nothing.
        if (!isViewInContainer(R.id.orders_history_view_content, view))
            showViewInContainer(R.id.orders_history_view_content, view)
    }

    /** The orders the list shows; the list is shown. */
    override fun setOrders(items: List<OrdersHistoryItem>) {
        orders.clear()
        orders.addAll(items)
        // With no orders, the empty text appears, but the list is still shown.
        emptyHistoryTextView.visibility = if (items.isEmpty()) VISIBLE else GONE
        show(listView)
        // The list gets orders, this class's copy, so later changes to the caller's list do not
        // reach it.
        listView.setOrdersListContent(orders)
    }

    override fun getFeedbackView(): View = feedbackView

    override fun hideFeedback() {
        feedbackView.reset()
        // The form is always reset, but the container switches to the detail only when the
        // feedback form is the child showing; from the list, it stays on the list.
        if (isViewInContainer(R.id.orders_history_view_content, feedbackView)) show(detailView)
    }

    override fun getCommentValue(): String? = commentView.comment

    override fun getRatingValue(): Int = feedbackView.ratingValue

    override fun clearFocus() {
        super.clearFocus()
        commentView.clearFocus()
    }

    override fun clearComments() {
        commentView.resetComment()
    }

    override fun showItemDetails(item: OrdersHistoryItem) = showOrder(item)

    override fun setTopBarTitle(text: String, description: String?) {
        // Does nothing until setupTopBarWithTitle has stored the bar.
        topBarView?.setTitles(text, description)
        topBarView?.updateView()
    }

    override fun setListScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        listView.ordersRecyclerView.addOnScrollListener(scrollListener)
    }

    override fun setListView(action: Function0<*>) {
        listView.listener = object : OrdersHistoryListView.OnRefreshListener {
            override fun onRefresh() {
                action.invoke()
            }
        }
    }

    /** The list reports a position; the action is given the order at it. */
    @Suppress("UNCHECKED_CAST")
    override fun setupOrdersAdapter(action: Function1<*, *>) {
        // getOrNull turns a position outside orders into null instead of throwing, so the action
        // must accept null. The cast lets the star-projected action be called with that value.
        listView.setupOrdersAdapter { position -> (action as Function1<Any?, *>).invoke(orders.getOrNull(position)) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setupStateFilterTabs(action: Function1<*, *>) {
        listView.setupStateFilterTabs { index -> (action as Function1<Any?, *>).invoke(index) }
    }

    override fun setupTopBarWithTitle(toolbar: TopBarView, backClickAction: Callback?, itemTitle: String) {
        topBarView = toolbar
        toolbar.setShouldShowTitle(true)
        toolbar.setButtonsVisibility(true, false)
        toolbar.applyDefaultStyle()
        toolbar.backgroundType = ButtonStyle.WHITE
        toolbar.backBackgroundType = ButtonStyle.WHITE
        // A null back action makes the click do nothing.
        toolbar.setClickListener { backClickAction?.call() }
        toolbar.setTitle(itemTitle)
        toolbar.updateView()
    }

    override fun showOrder(item: OrdersHistoryItem) {
        // The item is set before the view is shown and filled, so fillOrderInfo works on this
        // order.
        detailView.setHistoryItem(item)
        show(detailView)
        detailView.fillOrderInfo()
        detailView.updateView()
    }

    override fun hideProgress() {
        // Hides both the spinner and the white flap; setButtonsEnabled controls the same two views
        // separately.
        waitProgress.visibility = GONE
        whiteFlapView.visibility = GONE
    }

    /**
     * Every callback and flag is ignored, and binding only shows the order's detail.
     */
    override fun bindItem(
        item: OrdersHistoryItem, action: Function0<*>?, action2: Function0<*>?, flag: Boolean, flag2: Boolean,
        action3: Function0<*>?, action4: Function1<*, *>?, action5: Function0<*>?, action6: Function0<*>?,
        action7: Function0<*>?, flag3: Boolean, flag4: Boolean, flag5: Boolean, action8: Function0<*>?,
        flag6: Boolean, action9: Function0<*>?
    ) = showOrder(item)

    override fun getEditedHistoryItem(): OrdersHistoryItem? = editedItem

    override fun setChatListener(listener: ChatView.Listener?) {
    }

    override fun setFavoriteKind(favoriteKind: String) {
        feedbackView.favoriteKind = favoriteKind
    }

    override fun setButtonsEnabled(visible: Boolean, blockButtons: Boolean) {
        // visible drives the spinner and blockButtons drives the white flap, independently of each
        // other.
        waitProgress.visibility = if (visible) VISIBLE else GONE
        whiteFlapView.visibility = if (blockButtons) VISIBLE else GONE
    }

    override fun showEditDialog(
        ordersHistoryItem: OrdersHistoryItem, action: Function0<*>?, action2: Function0<*>?,
        action3: Function0<*>?, action4: Function1<*, *>?
    ) {
        editedItem = ordersHistoryItem
    }

    override fun showSnackbar(message: String, details: String?, retry: Function0<*>?) {
        // Only one snackbar is shown at a time, so the earlier one is dismissed first.
        snackbar?.dismiss()
        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
            .setAction(details ?: context.getString(R.string.app_error_dialog_btn)) { retry?.invoke() }
        snackbar!!.show()
    }

    override fun setDateControls(tag: String?, dateControlsListener: DateControlsView.DateControlsListener?) {
    }

    override fun submitFeedback() {
        show(feedbackView)
    }

    override fun setFeedbackWasSent(feedbackWasSent: Boolean) = feedbackView.setFeedbackWasSent(feedbackWasSent)

    override fun setSelectedRatings(ratings: java.util.ArrayList<*>?) {
    }

    override fun getFavoriteKind(): String = feedbackView.favoriteKind

    override fun resetRating() {
        // Clears the form and puts it in the container; this is how the presenter's feedback
        // screen appears.
        feedbackView.reset()
        show(feedbackView)
    }

    override fun clearItems() {
        // Empties the list without switching the container or changing the empty text.
        orders.clear()
        listView.setOrdersListContent(orders)
    }

    /**
     * A rating counts as set only when it is above zero.
     */
    override fun isRatingSet(): Boolean = feedbackView.ratingValue > 0

    override fun setStateFilters(items: List<*>?) {
    }

    override fun setEditedItem(historyItem: OrdersHistoryItem?) {
        editedItem = historyItem
    }

    override fun fillDetails(item: OrdersHistoryItem) = showOrder(item)

    override fun showTooltip(showOnceId: String?, title: String?, anchor: View?) {
    }
}
