/*
 * A Long consumer that ignores every value, for callers that require a callback.
 */
package com.zenrenix.taxophone.view.view.map.maps

internal object NoOpLongConsumer : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        // no-op
    }
}
