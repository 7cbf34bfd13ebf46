/*
 * Sets each selected time zone on the order given at construction.
 */
package com.zenrenix.taxophone.ui.bundle_simple_state

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone

class TimeZoneSelectHandler(
    private val order: JaldaToOrder2?
) : (TaxophoneTimeZone) -> Unit {
    override fun invoke(tz: TaxophoneTimeZone) {
        // Precondition: the order must be non-null, since !! throws NullPointerException
        // otherwise.
        order!!.setTimeZone(tz)
    }
}
