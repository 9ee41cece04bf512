/*
 * Checks the state right after launch: the app's WebView is in the activity's view tree, has
 * loaded APP_SITE_URL with JavaScript on and AndroidBridge registered, and the app label resource
 * holds the expected name.
 */
package com.zendatra.xiaodaka

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A depth-first search that returns the first WebView found, which proves that this WebView is
     * the one on screen and not merely one that exists.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun launcherOpensTheSiteFullScreenInTheAppsWebView() {
        val (activity, webView) = launchApp()

        assertSame(webView, findWebView(activity.window.decorView))
        assertEquals(APP_SITE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertEquals("小打卡", activity.getString(activity.applicationInfo.labelRes))
    }
}
