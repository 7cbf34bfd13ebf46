/*
 * A stateless Long function that adds one to its input and wraps around at Long.MAX_VALUE.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal object LongIncrementFunction : Function1<Long, Long> {
    fun plusOne(value: Long): Long {
        return value + 1L
    }

    override fun invoke(value: Long): Long {
        return plusOne(value)
    }
}
