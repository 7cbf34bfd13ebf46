/*
 * Builds a new list from the history, keeping items whose category matches filterType and whose
 * outcome matches showFinished: finished items when it is true, aborted items when it is false.
 * Items that are neither finished nor aborted are dropped in both modes. Input order is kept and
 * the input list is left unchanged. A filterType other than 0, 1 or 2 yields an empty list.
 */
package app.order.history

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class OrderHistoryFilter {

    fun filterOrders(
        filterType: Int,
        showFinished: Boolean,
        orders: ArrayList<OrdersHistoryItem>
    ): ArrayList<OrdersHistoryItem> {
        return ArrayList<OrdersHistoryItem>().apply {
            // 0: all orders, 1: normal orders, 2: family orders
            when (filterType) {
                0 -> {
                    for (item in orders) {
                        if (showFinished) {
                            if (item.isFinished) add(item)
                        } else {
                            if (item.isAborted) add(item)
                        }
                    }
                }
                1 -> {
                    for (item in orders) {
                        // Orders not flagged as normal are skipped before the outcome check.
                        if (!item.isNormalOrder) continue
                        if (showFinished) {
                            if (item.isFinished) add(item)
                        } else {
                            if (item.isAborted) add(item)
                        }
                    }
                }
                2 -> {
                    for (item in orders) {
                        // Family orders include both the owner's and the members' orders.
                        if (!item.isFamilyOwnerOrder && !item.isFamilyMemberOrder) continue
                        if (showFinished) {
                            if (item.isFinished) add(item)
                        } else {
                            if (item.isAborted) add(item)
                        }
                    }
                }
            }
        }
    }
}
