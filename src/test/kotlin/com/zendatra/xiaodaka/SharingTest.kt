/*
 * Tests the bridge's two share paths and the rules behind them. shareText builds a message around
 * a site link and opens the system chooser. shareDataUrl writes a base64 data URL into the cache
 * and shares it as a FileProvider content URI. Sharing is refused when the WebView is on another
 * site or the data cannot be decoded. isTrustedShareUrl and buildTextShareMessage are also checked
 * on their own.
 */
package com.zendatra.xiaodaka

import android.content.Intent
import android.net.Uri
import java.io.File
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
class SharingTest {
    private val app = launchApp()
    private val activity = app.first
    private val webView = app.second
    private val bridge = androidBridge(webView)
    private val link = "https://xiaodaka.zendatra.com/checkin/7"

    /**
     * Unwraps the chooser to the ACTION_SEND intent inside it, and fails if the next started
     * activity is not a chooser.
     */
    private fun sharedIntent(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun textIsSharedFromTheSite() {
        // The title does not appear in the text; the padded text is trimmed and the link follows
        // on its own line.
        bridge.shareText("Check-in", "  Day 7  ", link)
        val shared = sharedIntent()
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("text/plain", shared.type)
        assertEquals("Day 7\n$link", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun imageIsWrittenToTheCacheAndSharedThroughTheFileProvider() {
        bridge.shareDataUrl("data:image/png;base64,iVBORw0KGgo=", "poster.png", "Poster", "Day 7")
        // The file is written off the main thread, so the test waits until the chooser has been
        // started.
        awaitOnMainLooper { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = sharedIntent()
        val stream = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The cache segment and file name show that the file sits at the top of cacheDir under the
        // name the page gave.
        assertEquals("content://com.zendatra.xiaodaka.fileprovider/cache/poster.png", stream.toString())
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Twelve base64 characters with one pad decode to 8 bytes, the length written.
        assertEquals(8, File(activity.cacheDir, "poster.png").length())
    }

    @Test
    fun otherSitesAndBadDataShareNothing() {
        // Moving the WebView off the site makes the bridge refuse, even though the shared link
        // itself is on the site.
        webView.loadUrl("https://example.com/")
        bridge.shareText("Check-in", "Day 7", link)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("无法分享此内容，请返回小打卡后重试", ShadowToast.getTextOfLatestToast())

        // A data URL without ;base64 is refused with the failure toast.
        bridge.shareDataUrl("data:image/png,notbase64", "poster.png", "Poster", "")
        assertEquals("Share failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareRules() {
        assertTrue(isTrustedShareUrl("https://xiaodaka.zendatra.com/"))
        // Scheme and host are compared without case, and subdomains pass.
        assertTrue(isTrustedShareUrl("HTTPS://M.XIAODAKA.ZENDATRA.COM/p?id=1"))
        // The rejected cases are no URL, plain http, no scheme, a script scheme, the site name as
        // a prefix of another host, a host that ends in the name without a dot, and userinfo
        // before @ that puts the real host elsewhere.
        listOf(
            null, "", "  ", "not a url", "http://xiaodaka.zendatra.com/", "xiaodaka.zendatra.com",
            "javascript:alert(1)", "https://xiaodaka.zendatra.com.example.com/",
            "https://evilxiaodaka.zendatra.com/", "https://xiaodaka.zendatra.com@example.com/"
        ).forEach { assertFalse(it, isTrustedShareUrl(it)) }

        // The trailing newline counts as whitespace and is trimmed.
        assertEquals("Day 7\n$link", buildTextShareMessage(" Day 7 \n", link))
        assertEquals(link, buildTextShareMessage("  ", link))
        assertNull(buildTextShareMessage("Day 7", "https://example.com/"))
    }
}
