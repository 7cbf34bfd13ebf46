/*
 * A stateless function that returns its Long argument plus one; Long.MAX_VALUE wraps to
 * Long.MIN_VALUE.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal object LongCounterIncrementFunction : Function1<Long, Long> {
    fun plusOneCounter(counter: Long): Long {
        return counter + 1L
    }

    override fun invoke(counter: Long): Long {
        return plusOneCounter(counter)
    }
}
