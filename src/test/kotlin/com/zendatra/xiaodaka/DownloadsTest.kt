/*
 * Drives the WebView's download listener and the page bridge to check both download paths. An
 * https file is queued in the system DownloadManager with the page's cookie and user agent. A
 * blob: URL becomes an in-page fetch whose bytes come back through AndroidBridge.onBlobDownload
 * and are saved through the document picker. The field initializers run for each test, so every
 * test gets a freshly launched activity and WebView.
 */
package com.zendatra.xiaodaka

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Pair
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = launchApp()
    private val activity = app.first
    private val webView = app.second
    private val bridge = androidBridge(webView)

    @Test
    fun httpsFileIsEnqueuedWithThePagesCookie() {
        val url = "https://xiaodaka.zendatra.com/files/report.pdf"
        // The cookie is stored for the file's URL so that the enqueue path can copy it into the
        // request's Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The last argument, 10, is the content length; the listener ignores it.
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1", "", "application/pdf", 10)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "session=abc")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent/1")))
        // The content disposition is empty, yet the saved name still matches the URL's last path
        // segment, under Download/xiaodaka.
        assertTrue(request.destination.path!!.endsWith("/Download/xiaodaka/report.pdf"))
        assertEquals("Downloading to Downloads/xiaodaka/report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobUrlIsFetchedByThePageAndHandedToTheBridge() {
        val url = "blob:https://xiaodaka.zendatra.com/1234"
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1", "", "image/png", 10)

        val script = shadowOf(webView).lastEvaluatedJavascript
        // Each slash appears escaped as \/, so the URL reaches the script as an escaped string
        // literal, not as raw text.
        assertTrue(script.contains("""fetch("blob:https:\/\/xiaodaka.zendatra.com\/1234")"""))
        assertTrue(script.contains("AndroidBridge.onBlobDownload("))
    }

    @Test
    fun bridgePayloadIsSavedThroughTheDocumentPicker() {
        // NO_WRAP gives a single-line Base64 payload, the form the page hands to the bridge.
        bridge.onBlobDownload(Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP), "text/plain", "note.txt")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("note.txt", picker.getStringExtra(Intent.EXTRA_TITLE))

        val document = Uri.parse("content://com.android.externalstorage.documents/document/note.txt")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        // The picker is answered with a URI whose output stream the test has registered, which
        // captures the bytes the app writes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        // The write runs off the main thread, so the looper is polled until the success toast
        // appears before the stream is read.
        awaitOnMainLooper { ShadowToast.getTextOfLatestToast() == "Saved file" }
        assertEquals("hello", written.toString())
    }

    @Test
    fun emptyPayloadFailsWithoutAPicker() {
        // An empty payload is refused before any picker is started.
        bridge.onBlobDownload("", "", "note.txt")
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
