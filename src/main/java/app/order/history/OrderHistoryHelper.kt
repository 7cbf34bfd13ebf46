/*
 * Groups order-history helpers that hold no state of their own and work through global singletons
 * (OrderFacade, TimeProvider, AnalyticsProvider, CreatedOrders, ApplicationProvider). They decide
 * whether feedback can be left, find an order's position by id and build its address and date
 * caption. They also place a call, check for an active order and record a finished order in
 * analytics.
 */
package app.order.history

import android.content.Context
import android.text.TextUtils
import app.order.OrderFacade
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.utils.DateUtils
import com.zenrenix.taxophone.utils.PhoneUtils
import analytics.AnalyticsProvider
import time.TimeProvider
import app.melmeza.JaldaToOrderManager
import java.util.Calendar
import java.util.Date

class OrderHistoryHelper {

    /**
     * Returns false for a null item, an order that already has feedback, an unfinished order, a
     * family owner's order, a missing finish time, or when ignoreDelay is true. A delay of 0
     * returns true. Otherwise, feedback stays available while finish time plus the delay in
     * minutes is still ahead of now: with a finish at 12:00 and a delay of 30, it is true at 12:10
     * and false at 12:40.
     */
    fun isFeedbackAvailable(item: OrdersHistoryItem?, ignoreDelay: Boolean): Boolean {
        if (item == null || item.feedback != null || !item.isFinished()) {
            return false
        }
        if (item.isFamilyOwnerOrder()) {
            return false
        }
        if (TextUtils.isEmpty(item.finishTimeIso) || ignoreDelay) {
            return false
        }
        val feedbackDelay: Int = OrderFacade.getInstance().getFeedbackDelay()
        if (feedbackDelay == 0) {
            return true
        }
        val finishTime: Calendar = DateUtils.getCalendarFromIso8601(item.finishTimeIso)
        finishTime.add(Calendar.MINUTE, feedbackDelay)
        val available: Long = finishTime.getTimeInMillis()
        val current = Calendar.getInstance()
        current.time = TimeProvider.getInstance().toLocalDate(Date())
        // Both moments are compared as epoch milliseconds.
        return available > current.getTimeInMillis()
    }

    /**
     * Scans linearly and returns the first index with the same orderId. It returns −1 for a null
     * target, a null list or no match.
     */
    fun indexOfOrder(targetOrder: OrdersHistoryItem?, orders: List<OrdersHistoryItem>?): Int {
        if (targetOrder == null) {
            return -1
        }
        if (orders != null) {
            for (i in orders.indices) {
                if (orders[i].orderId == targetOrder.orderId) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * When addresses are hidden, returns the formatted date alone, which may be null. Otherwise
     * returns "address, date", or null if either part is missing.
     */
    fun getOrderAddressText(item: OrdersHistoryItem?): String? {
        if (item == null) return null

        val analytics = AnalyticsProvider.getInstance()
        val date: Date = analytics.parseDate(item.createTime)
        val formattedDate: String? =
            analytics.formatDate(TimeProvider.getInstance().toLocalTime(date))

        if (!AnalyticsProvider.getInstance().isAddressVisible) {
            return formattedDate
        }

        val address = analytics.getAddressText(item)
        return if (formattedDate != null && address != null) "$address, $formattedDate" else null
    }

    /**
     * True as soon as any requirement from getRequirements(true) is marked as selected feedback. A
     * null or empty list, or only null entries, gives false.
     */
    fun hasSelectedFeedback(orderProvider: OrderFacade): Boolean {
        val requirements = orderProvider.getRequirements(true)
        if (requirements.isNullOrEmpty()) return false

        for (req in requirements) {
            if (req?.isSelectedFeedback == true) return true
        }
        return false
    }

    fun callPhone(context: Context, phone: String) {
        // An empty number does nothing.
        if (phone.isNotEmpty()) {
            PhoneUtils.call(context, phone)
        }
    }

    /**
     * As a side effect, an existing active order also resets the application's cached state before
     * this returns true.
     */
    fun hasActiveOrder(): Boolean {
        return if (CreatedOrders.getInstance().active != null) {
            ApplicationProvider.getInstance().resetCachedState()
            true
        } else {
            false
        }
    }

    /**
     * Clears the JaldaTo active state first, then records the finished item's details. Feedback is
     * recorded only when showFeedback is true.
     */
    fun applyFinishedOrder(
        historyItem: OrdersHistoryItem,
        showFeedback: Boolean,
        historyProvider: AnalyticsProvider,
        jaldaToProvider: JaldaToOrderManager
    ) {
        jaldaToProvider.setActiveState(false)
        historyProvider.trackFinished(historyItem, showFeedback)
        historyProvider.trackDeparture(historyItem)
        historyProvider.trackDestination(historyItem)
        historyProvider.trackCrew(historyItem)
        historyProvider.trackPrice(historyItem)
        historyProvider.trackStatus(historyItem)

        if (showFeedback) {
            historyProvider.trackFeedback(historyItem)
        }
    }
}
