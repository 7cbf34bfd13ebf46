/*
 * True when a Long is at or above the Int threshold, which is widened before the compare; input 5
 * with threshold 5 passes.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal class LongAtLeastPredicate(
    private val threshold: Int,
) : Function1<Long, Boolean> {
    override fun invoke(input: Long): Boolean {
        return input >= threshold
    }
}
