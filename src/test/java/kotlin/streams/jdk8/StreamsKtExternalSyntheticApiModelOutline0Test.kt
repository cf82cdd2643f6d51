/*
 * Runs two helpers of StreamsKtExternalSyntheticApiModelOutline0 inside Robolectric's sandbox. The
 * runner used here stops excluding the kotlin. package. One test checks that forwardHotspotChanged
 * passes the given coordinates to the view background's setHotspot. The other checks that
 * getCachedValue, given the coroutine library's constructor cache, returns a function that copies
 * an exception.
 */
package kotlin.streams.jdk8

import android.graphics.drawable.ColorDrawable
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import me.thanel.swipeactionview.SwipeActionView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Robolectric leaves every kotlin.* class outside its sandbox; these helpers must run inside it. */
class SandboxedKotlinPackageRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Removing kotlin. from packagesToNotAcquire lets the sandbox class loader load this package's
     * classes itself, so they see the sandbox's Android classes.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .apply { packagesToNotAcquire.remove("kotlin.") }.build()
}

@RunWith(SandboxedKotlinPackageRunner::class)
class StreamsKtExternalSyntheticApiModelOutline0Test {

    @Test
    fun forwardHotspotChangedMovesTheBackgroundHotspot() {
        val hotspot = FloatArray(2)
        val view = SwipeActionView(RuntimeEnvironment.getApplication())
        // A ColorDrawable that only records the coordinates setHotspot receives.
        view.background = object : ColorDrawable() {
            override fun setHotspot(x: Float, y: Float) {
                hotspot[0] = x
                hotspot[1] = y
            }
        }
        StreamsKtExternalSyntheticApiModelOutline0.forwardHotspotChanged(view, 3f, 4f)
        assertArrayEquals(floatArrayOf(3f, 4f), hotspot, 0f)
    }

    @Test
    fun getCachedValueGivesTheExceptionCopyingConstructor() {
        val cacheClass = Class.forName("kotlinx.coroutines.internal.ClassValueCtorCache")
        // Read reflectively because the cache is a private static field of a class internal to
        // kotlinx-coroutines.
        val cache = cacheClass.getDeclaredField("cache").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        val copy = StreamsKtExternalSyntheticApiModelOutline0.getCachedValue(
            cache as `ClassValueCtorCache$cache$1`, IllegalStateException::class.java
        ) as (Throwable) -> Throwable?
        val original = IllegalStateException("boom")
        val copied = copy(original) as IllegalStateException
        assertEquals("boom", copied.message)
        // The copy is a new IllegalStateException with the same message, and it keeps the original
        // as its cause.
        assertSame(original, copied.cause)
    }
}
