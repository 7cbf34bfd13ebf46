/*
 * Turns an order's status into localized display text, for two order models: history items, whose
 * raw state goes through JaldaToOrderStatus.fromValue, and JaldaToOrder2, whose status is read
 * directly. Several statuses share one string: CREW_ASSIGNED, CREW_IN_QUEUE, MOVING_TO_SOURCE and
 * DRIVER_REFUSED all show the crew-assigned text. A null item or an unmatched status gives an
 * empty string.
 */
package app.dialogs

import android.content.Context
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus
import locale.LocaleProvider
import time.TimeProvider

object OrderStatusText {
    /**
     * Covers both active and closed orders. CALC_COMPLETED, PAY_TYPE_DEFINED and FINISHED all map
     * to the client-finished text, and ABORTED maps to the aborted text.
     */
    fun getOrderStatusText(orderItem: OrdersHistoryItem?,
                           context: Context,
                           timeProvider: TimeProvider,
                           localeProvider: LocaleProvider): String {

        if (orderItem == null) {
            return ""
        }

        // Whatever fromValue returns for an unknown state, it matches none of the branches below,
        // so it falls through to the empty string.
        val jaldaToStatus = JaldaToOrderStatus.fromValue(orderItem.state)

        if (jaldaToStatus == JaldaToOrderStatus.NEW) {
            // A NEW order with no assigned crew shows the no-prior text. One with an assigned crew
            // shows the prior text.
            return if (orderItem.assignedCrew == null) {
                context.getString(R.string.sp_transport_state_new_no_prior)
            } else {
                context.getString(R.string.sp_transport_state_new_prior)
            }
        } else if (jaldaToStatus == JaldaToOrderStatus.WAITING_CONFIRM) {
            return context.getString(R.string.sp_transport_state_waiting_confirm)
        } else if (jaldaToStatus == JaldaToOrderStatus.CREW_AT_PLACE) {
            return context.getString(R.string.sp_transport_state_crew_at_place)
        } else if (jaldaToStatus == JaldaToOrderStatus.CLIENT_INSIDE) {
            return context.getString(R.string.sp_transport_state_client_inside)
        } else if (jaldaToStatus == JaldaToOrderStatus.CREW_ASSIGNED) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (jaldaToStatus == JaldaToOrderStatus.CREW_IN_QUEUE) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (jaldaToStatus == JaldaToOrderStatus.MOVING_TO_SOURCE) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (jaldaToStatus == JaldaToOrderStatus.DRIVER_REFUSED) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (jaldaToStatus == JaldaToOrderStatus.CALC_COMPLETED) {
            return context.getString(R.string.special_transport_work_status_client_finished)
        } else if (jaldaToStatus == JaldaToOrderStatus.PAY_TYPE_DEFINED) {
            return context.getString(R.string.special_transport_work_status_client_finished)
        } else if (jaldaToStatus == JaldaToOrderStatus.FINISHED) {
            return context.getString(R.string.special_transport_work_status_client_finished)
        } else if (jaldaToStatus == JaldaToOrderStatus.ABORTED) {
            return context.getString(R.string.special_transport_work_status_client_aborted)
        } else {
            return ""
        }
    }

    /**
     * Handles only the active statuses. For this model, CALC_COMPLETED, PAY_TYPE_DEFINED, FINISHED
     * and ABORTED all reach the final empty string, unlike in getOrderStatusText. For NEW, a
     * present crew info plays the role that assignedCrew plays there.
     */
    fun getJaldaToStatusText(orderItem: JaldaToOrder2?,
                                      context: Context,
                                      timeProvider: TimeProvider,
                                      localeProvider: LocaleProvider): String {

        if (orderItem == null) {
            return ""
        }

        if (orderItem.getStatus() == JaldaToOrderStatus.NEW) {
            return if (orderItem.getCrewInfo() != null) {
                context.getString(R.string.sp_transport_state_new_prior)
            } else {
                context.getString(R.string.sp_transport_state_new_no_prior)
            }
        } else if (orderItem.getStatus() == JaldaToOrderStatus.WAITING_CONFIRM) {
            return context.getString(R.string.sp_transport_state_waiting_confirm)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.CREW_AT_PLACE) {
            return context.getString(R.string.sp_transport_state_crew_at_place)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.CLIENT_INSIDE) {
            return context.getString(R.string.sp_transport_state_client_inside)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.CREW_ASSIGNED) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.CREW_IN_QUEUE) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.MOVING_TO_SOURCE) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        } else if (orderItem.getStatus() == JaldaToOrderStatus.DRIVER_REFUSED) {
            return context.getString(R.string.sp_transport_state_crew_assigned)
        }
        // Reached by every status not listed above, including the finished and aborted ones.
        return ""

    }
}
