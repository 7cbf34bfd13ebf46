/*
 * True for any Long at or above the Int threshold; with threshold 3, input 2 fails and 3 passes.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal class LongThresholdPredicate(
    private val threshold: Int,
) : Function1<Long, Boolean> {
    override fun invoke(input: Long): Boolean {
        return input >= threshold
    }
}
