/*
 * Checks the WebViewClient's navigation hook and the Back handling. Site pages load in place, and
 * payment-scheme links start an outside activity. An intent: link whose app is missing loads its
 * browser_fallback_url, and a malformed one shows a toast. Back walks the WebView's history before
 * it finishes the activity.
 */
package com.zendatra.xiaodaka

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val app = launchApp()
    private val activity = app.first
    private val webView = app.second

    /**
     * Sends a main-frame GET with a user gesture straight to shouldOverrideUrlLoading; the Boolean
     * tells whether the WebView's own load was cancelled.
     */
    private fun navigate(url: String): Boolean = webView.webViewClient.shouldOverrideUrlLoading(
        webView,
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    )

    @Test
    fun sitePagesStayInTheWebViewAndPaymentLinksOpenTheApp() {
        assertFalse(navigate("https://xiaodaka.zendatra.com/checkin"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The upper-case scheme still matches because it is lowercased before the lookup, and the
        // raw URL is passed on unchanged as the intent data.
        assertTrue(navigate("ALIPAYS://platformapi/startapp?appId=1"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // BROWSABLE limits the target to activities that accept links opened from a browser.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("ALIPAYS://platformapi/startapp?appId=1", started.dataString)
    }

    @Test
    fun intentLinkWithoutItsAppLoadsTheFallbackAndMalformedOneGivesAToast() {
        // startActivity now throws when nothing resolves, so the intent link's app counts as
        // missing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(navigate("intent://pay#Intent;scheme=alipays;S.browser_fallback_url=https%3A%2F%2Fpay.example.com%2Fqr;end"))
        // The percent-encoded fallback in the S. extra is decoded before the WebView loads it.
        assertEquals("https://pay.example.com/qr", shadowOf(webView).lastLoadedUrl)

        // An i. extra must hold an integer, so this link is malformed and only the toast is shown.
        assertTrue(navigate("intent:#Intent;i.count=many;end"))
        assertEquals("无法打开支付宝，请尝试扫码支付", ShadowToast.getTextOfLatestToast())
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        // With history, Back goes back one page and keeps the activity open; without history, Back
        // finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
