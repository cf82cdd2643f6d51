/*
 * Two static helpers that forward calls: one passes a hotspot position to a SwipeActionView, the
 * other reads a per-class value from a cache.
 */
package kotlin.streams.jdk8

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import me.thanel.swipeactionview.SwipeActionView

class StreamsKtExternalSyntheticApiModelOutline0 {
    companion object {
        /**
         * JvmStatic exposes these to Java callers as static methods, without going through
         * Companion.
         */
        @JvmStatic
        fun forwardHotspotChanged(view: SwipeActionView, x: Float, y: Float) {
            view.drawableHotspotChanged(x, y)
        }

        @JvmStatic
        fun getCachedValue(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? {
            return cache.get(type)
        }
    }
}
