/*
 * Builds the single WebView inside Compose and routes every WebView callback to the hosting
 * MainActivity, which handles navigation, uploads, media permissions and downloads. The factory
 * casts its context to MainActivity, so this composable works only when that activity hosts it
 * directly. Setup runs once in the factory: settings and the bridge are installed first, then the
 * site is loaded, and only after that is the view passed out.
 */
package com.zendatra.xiaodaka

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The app's site. It stands in for the real address, which the project's files do not hold.
 */
internal const val APP_SITE_URL = "https://xiaodaka.zendatra.com/"

/**
 * The app's one WebView. Every WebView event is handed to the MainActivity method that waits for
 * it, and the WebView itself to [onWebViewCreated].
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(modifier: Modifier = Modifier, onWebViewCreated: (WebView) -> Unit) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            val activity = context as MainActivity
            WebView(context).apply {
                // The blob download script and the bridge need JavaScript.
                settings.javaScriptEnabled = true
                // DOM storage lets the site keep its localStorage and sessionStorage data.
                settings.domStorageEnabled = true
                // Registered before loadUrl so that the first page already sees the AndroidBridge
                // object; the tests look it up under this name.
                addJavascriptInterface(activity.BlobDownloadBridge(), "AndroidBridge")

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Returning true cancels the WebView's own load, so the activity must
                        // return false for site pages to load normally.
                        return activity.openExternalAppUrl(view, request.url.toString())
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        activity.handleFileChooser(filePathCallback, fileChooserParams)
                        // Returning true tells the WebView that the activity now owns
                        // filePathCallback and must invoke it once, with null if nothing is
                        // picked.
                        return true
                    }

                    override fun onPermissionRequest(request: PermissionRequest) {
                        activity.handleMediaPermissionRequest(request)
                    }

                    override fun onPermissionRequestCanceled(request: PermissionRequest) {
                        activity.handleMediaPermissionCanceled(request)
                    }
                }

                // The trailing content-length argument is ignored.
                setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                    // A blob: URL can be read only inside the page, so the page fetches it itself.
                    if (url.startsWith("blob:", ignoreCase = true)) {
                        activity.handleBlobDownload(this, url, contentDisposition, mimeType)
                    } else {
                        activity.enqueueDownload(url, userAgent, contentDisposition, mimeType)
                    }
                }

                loadUrl(APP_SITE_URL)
                // The receiver gets a WebView that has already started loading the site.
                onWebViewCreated(this)
            }
        }
    )
}
