/*
 * Builds the order that carries a crew's transporter details. It takes copyOf of the order the
 * JaldaToOrderManager singleton currently follows and sets the crew on the result.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import app.melmeza.JaldaToOrderManager
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import io.reactivex.rxjava3.core.Single

/**
 * Puts the crew with its details into a copy of the followed order.
 */
internal object TransporterInfoResultMapper : (CrewInfo) -> Single<JaldaToOrder2> {
    override fun invoke(crew: CrewInfo): Single<JaldaToOrder2> {
        // When copyOf gives null, the Single fails with IllegalStateException instead of emitting
        // an order.
        val order = JaldaToOrder2.copyOf(JaldaToOrderManager.getInstance().getCurrentOrder())
            ?: return Single.error(IllegalStateException("no followed order"))
        order.setCrew(crew)
        return Single.just(order)
    }
}
