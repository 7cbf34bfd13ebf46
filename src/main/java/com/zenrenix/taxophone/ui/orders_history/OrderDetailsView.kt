/*
 * The contract that an order history screen implements for its presenter: it shows one order with
 * its actions, details, feedback form and rating, or a list of orders split by state tabs. Calls
 * flow from the presenter into the view. User input returns in two ways: through the function-type
 * handlers passed to the setup and show methods, and through the properties the presenter reads
 * back.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.view.View

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView

import app.backpress.Callback
import app.payments.PaymentManager
import award.tips.AwardTipsView

import java.util.ArrayList

/**
 * Every member is abstract except the default arguments of setTopBarTitle and showSnackbar.
 */
interface OrderDetailsView {

    fun getRootView(): View

    fun showLoading()

    fun showOrder(currentHistoryItem: OrdersHistoryItem)

    fun showFeedbackForm()

    fun hideFeedbackForm()

    fun setCardAddingAvailability(isAvailableAdd: Boolean)

    fun setFeedbackWasSent(wasSent: Boolean)

    /**
     * Because subTitle defaults to null, a caller with only a title passes one argument.
     */
    fun setTopBarTitle(title: String, subTitle: String? = null)

    fun showCardPicker()

    /**
     * A refresh handler is also passed to showOrderActions, so both paths take their own lambda.
     */
    fun setListView(refreshHandler: () -> Unit)

    /**
     * The listener is nullable, so null is a valid argument.
     */
    fun setChatListener(listener: ChatView.Listener?)

    fun showRating()

    fun hideRating()

    fun setRatingValue(ratingValue: Int)

    /**
     * The presenter reads these values from the view, so they hold whatever the user last entered.
     */
    val ratingValue: Int

    /**
     * Nullable: the caller must handle a missing comment.
     */
    val commentValue: String?

    val awardAmount: Double

    /**
     * Nullable: there may be no edited order to read.
     */
    val editedHistoryItem: OrdersHistoryItem?

    var favoriteKind: String

    fun isEmpty(): Boolean

    fun refresh()

    /**
     * The handler receives an Int from the view when a tab is selected.
     */
    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit)

    /**
     * The handler receives an Int from the view when a row is clicked.
     */
    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit)

    fun setOrders(itemsList: ArrayList<OrdersHistoryItem>)

    fun hideOrders()

    fun setupTopBar(topBarView: TopBarView, backClickHandler: Callback?, title: String)

    fun showCopyMenu(copyValue: String?, copyDescriptionColumn: String?, columnView: View?)

    /**
     * The list is typed List<*>, so its element type is not fixed here.
     */
    fun showFavorites(oldListCopy: List<*>)

    fun showEditOrder(currentHistoryItem: OrdersHistoryItem)

    fun showCancelDialog(currentHistoryItem: OrdersHistoryItem)

    fun hideKeyboard()

    fun showCancelledOrder(currentHistoryItem: OrdersHistoryItem)

    fun showOrders(currentHistoryItem: OrdersHistoryItem)

    /**
     * Both the action name and the action default to null.
     */
    fun showSnackbar(text: String, buttonText: String? = null, clickHandler: (() -> Unit)? = null)

    /**
     * Nullable, so callers must allow for a screen without a comment view.
     */
    fun getOrderCommentView(): View?

    /**
     * Each action comes with its own visibility or availability flag.
     */
    fun showOrderActions(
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
    )

    /**
     * The award sum is passed in as a double.
     */
    fun showOrderDetails(
        currentHistoryItem: OrdersHistoryItem,
        onAwardClickListener: (() -> Unit)?,
        addCommentClickHandler: () -> Unit,
        saveFeedbackClickHandler: () -> Unit,
        addPhotoLinkHandler: () -> Unit,
        showImageClickHandler: (Int) -> Unit,
        awardSum: Double,
        paymentManager: PaymentManager?,
    )

    /**
     * The six booleans follow this order: cards, Google Pay, add card, SberPay, SBP, simple cards.
     */
    fun showRating(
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
    )

    /**
     * The listener may be null; when it is given, it takes an Int.
     */
    fun setProgressVisible(isVisible: Boolean, listener: ((Int) -> Unit)?)

    /**
     * The flap that blocks the buttons is set separately from the progress.
     */
    fun setButtonsEnabled(visible: Boolean, blockButtons: Boolean)

    fun updateView()
}
