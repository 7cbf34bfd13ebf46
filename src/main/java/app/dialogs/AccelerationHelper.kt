package app.dialogs

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus

/**
 * What a followed special-transport order offers by its state: the crew's card while a crew
 * serves it, the payment step once the work is calculated.
 */
object AccelerationHelper {
    private val crewStates = setOf(
        JaldaToOrderStatus.CREW_IN_QUEUE,
        JaldaToOrderStatus.CREW_ASSIGNED,
        JaldaToOrderStatus.MOVING_TO_SOURCE,
        JaldaToOrderStatus.CREW_AT_PLACE,
        JaldaToOrderStatus.WAITING_CONFIRM,
        JaldaToOrderStatus.CLIENT_INSIDE
    )

    /** A crew is assigned and serves the order, so its card is shown. */
    @JvmStatic
    fun isApplicable(order: JaldaToOrder2?): Boolean =
        order != null && order.crew != null && order.status in crewStates

    @JvmStatic
    fun isAvailable(order: JaldaToOrder2?): Boolean = isApplicable(order)

    /** The work is calculated and waits for the client to pay. */
    @JvmStatic
    fun isPaymentRequired(order: JaldaToOrder2?): Boolean =
        order?.status == JaldaToOrderStatus.CALC_COMPLETED
}
