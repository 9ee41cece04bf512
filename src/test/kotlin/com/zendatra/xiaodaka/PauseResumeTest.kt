/*
 * Checks that pausing and resuming MainActivity pauses and resumes its WebView, and that the
 * scroll-unlock script runs 120 ms after resume.
 */
package com.zendatra.xiaodaka

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PauseResumeTest {
    @Test
    fun resumeClearsTheScrollLock120MillisecondsLater() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(controller.get().webViewRef!!)

        controller.pause().resume()
        assertTrue(webView.wasOnPauseCalled())
        assertTrue(webView.wasOnResumeCalled())

        // At 119 ms no script has run, and one more millisecond runs it, which pins the delay at
        // 120 ms; the checked text comes from forceUnlockScroll's script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(119))
        assertNull(webView.lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(webView.lastEvaluatedJavascript.contains("style.overflow = ''"))
    }
}
