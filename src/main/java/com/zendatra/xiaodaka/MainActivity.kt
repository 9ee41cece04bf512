/*
 * Hosts a WebView inside a Compose screen and connects the page to Android services: file picking
 * and camera capture, web media permissions, downloads, sharing, and opening other apps. Callbacks
 * from the WebView call the public handlers. Those handlers put in-flight state in the pending
 * fields and start activity-result contracts, whose callbacks finish the job and clear that state.
 * Blob downloads run a script in the page that reports back through an AndroidBridge object, whose
 * method names match BlobDownloadBridge, and they end, like data URLs, in a CreateDocument save.
 * At most one chooser callback, one media request and one download payload are held at a time.
 */
package com.zendatra.xiaodaka

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider

import com.zendatra.xiaodaka.ui.theme.XiaodakaTheme

import java.io.File

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * WebView's pending chooser callback; every launcher result below sends it one value and nulls
     * it, and handleFileChooser answers any older one with null before replacing it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temporary capture file, used as the result when the chooser returns OK
     * with no data, as a camera capture does.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Filled by the Compose factory callback and null until then, so the lifecycle methods use
     * safe calls.
     */
    var webViewRef: WebView? = null
    /**
     * Chooser parameters parked while the camera permission dialog is showing.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Web media request parked while the microphone permission dialog is showing; cleared by its
     * result, by cancellation, or when a newer request replaces it.
     */
    private var pendingMediaPermissionRequest: PermissionRequest? = null
    /**
     * Bytes waiting for the user to choose a save location in the create-document dialog.
     */
    private var pendingDownloadBytes: ByteArray? = null

    /**
     * Launchers are registered as property initializers so they exist before the activity starts,
     * which the Activity Result API requires.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        if (callback == null) {
            return@registerForActivityResult
        }

        // Result order: clipData for multi-select (three picked files give an array of three),
        // then the single data URI, then the camera file, which covers a capture that returns no
        // data.
        val results: Array<Uri>? = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            when {
                data?.clipData != null -> {
                    val clipData = data.clipData!!
                    Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                data?.data != null -> arrayOf(data.data!!)
                cameraImageUri != null -> arrayOf(cameraImageUri!!)
                else -> null
            }
        } else {
            // A canceled chooser yields null, which the WebView takes as cancellation of the file
            // input.
            null
        }

        callback.onReceiveValue(results)
        // Clearing both fields keeps a later chooser from reusing this callback or a stale capture
        // URI.
        filePathCallback = null
        cameraImageUri = null
    }

    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val callback = filePathCallback ?: return@registerForActivityResult
        // A null uri means the picker was dismissed and is passed on as a cancel.
        callback.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
        cameraImageUri = null
    }

    private val multiplePhotoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        val callback = filePathCallback ?: return@registerForActivityResult
        // An empty selection is sent as null, not an empty array, so it reads as the same cancel
        // signal.
        callback.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        filePathCallback = null
        cameraImageUri = null
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Re-open the chooser; the camera option is offered only if the permission was granted.
        val params = pendingFileChooserParams ?: return@registerForActivityResult
        // Cleared before relaunching, so a repeated result cannot open the chooser twice.
        pendingFileChooserParams = null
        launchFileChooser(params, granted)
    }

    private val recordAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val request = pendingMediaPermissionRequest ?: return@registerForActivityResult
        pendingMediaPermissionRequest = null

        // The decision is recomputed with the fresh microphone answer and the current camera
        // state, since either may have changed while the dialog was open.
        val decision = decideWebPermissionRequest(
            origin = request.origin?.toString(),
            requestedResources = request.resources,
            microphoneGranted = granted,
            cameraGranted = hasRuntimePermission(Manifest.permission.CAMERA),
        )
        if (decision.action == WebPermissionAction.GRANT) {
            resolveMediaPermission(request, decision.grantResources)
        } else {
            resolveMediaPermission(request, emptyList())
        }
    }

    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val bytes = pendingDownloadBytes
        // A dismissed save dialog or missing payload simply drops the held bytes.
        if (uri == null || bytes == null) {
            pendingDownloadBytes = null
            return@registerForActivityResult
        }
        // The held bytes are cleared before the write starts, so a later save keeps its own; the
        // write runs off the main thread.
        pendingDownloadBytes = null
        Thread {
            try {
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                runOnUiThread {
                    Toast.makeText(this, "Saved file", Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // WebViewScreen hands back its WebView, which the lifecycle, back and chooser code reach
        // through webViewRef.
        setContent {
            XiaodakaTheme {
                WebViewScreen(
                    modifier = Modifier.fillMaxSize(),
                    onWebViewCreated = { webView ->
                        webViewRef = webView
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webViewRef?.onResume()
        webViewRef?.resumeTimers()
        // After 120 ms, forceUnlockScroll runs on whichever WebView webViewRef holds at that
        // moment.
        webViewRef?.postDelayed({ webViewRef?.let { forceUnlockScroll(it) } }, 120)
    }

    override fun onPause() {
        // The WebView and its timers are paused before the activity's own pause.
        webViewRef?.onPause()
        webViewRef?.pauseTimers()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        if (webViewRef?.canGoBack() == true) {
            webViewRef?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun handleFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        // Clean up any pending callback
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = callback

        // A non-null media type routes to the system photo picker; null falls through to the
        // generic chooser.
        val requestedMediaType = resolvePhotoPickerMediaType(
            acceptTypes = params.acceptTypes,
            captureRequested = params.isCaptureEnabled,
        )
        if (requestedMediaType != null) {
            val pickerRequest = PickVisualMediaRequest(
                when (requestedMediaType) {
                    PhotoPickerMediaType.IMAGE_ONLY -> ActivityResultContracts.PickVisualMedia.ImageOnly
                    PhotoPickerMediaType.VIDEO_ONLY -> ActivityResultContracts.PickVisualMedia.VideoOnly
                    PhotoPickerMediaType.IMAGE_AND_VIDEO -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
                }
            )
            // MODE_OPEN_MULTIPLE picks the multi-select contract, whose result arrives as a list.
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                multiplePhotoPickerLauncher.launch(pickerRequest)
            } else {
                photoPickerLauncher.launch(pickerRequest)
            }
            return
        }

        val hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

        // Capture without camera permission asks for it first; cameraPermissionLauncher then calls
        // launchFileChooser with the answer.
        if (params.isCaptureEnabled && !hasCameraPermission) {
            pendingFileChooserParams = params
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            // The camera entry is offered only when capture is requested and permission is already
            // held.
            launchFileChooser(params, params.isCaptureEnabled && hasCameraPermission)
        }
    }

    private fun launchFileChooser(fileChooserParams: WebChromeClient.FileChooserParams, withCamera: Boolean) {
        // createIntent builds the intent from the page's accept types; CATEGORY_OPENABLE limits
        // results to content that can be opened as a stream.
        val intent = fileChooserParams.createIntent()
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        val cameraIntents = mutableListOf<Intent>()
        if (withCamera) {
            // The capture target lives in cacheDir and is exposed through FileProvider, whose
            // authority must match a provider declared as packageName plus ".fileprovider".
            val photoFile = File.createTempFile("capture_", ".jpg", cacheDir)
            val photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
            cameraImageUri = photoUri

            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Both grant flags let the camera app write the photo into the provider URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            cameraIntents.add(captureIntent)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intent)
            if (cameraIntents.isNotEmpty()) {
                // The capture intent is shown as an extra entry beside the document pickers.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
            }
        }
        fileChooserLauncher.launch(chooserIntent)
    }

    fun enqueueDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        // DownloadManager cannot fetch a data URL, so its bytes are decoded and saved locally.
        if (url.startsWith("data:", ignoreCase = true)) {
            saveDataUrlToDownloads(url, guessFilename(contentDisposition, mimeType))
            return
        }

        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
            // DownloadManager fetches on its own, outside the WebView, so the page's cookies and
            // user agent are copied onto the request.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrEmpty()) {
                addRequestHeader("Cookie", cookies)
            }
            setTitle(fileName)
            setDescription("Downloading file...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Files land in a xiaodaka subfolder of the public Downloads directory, matching the
            // path in the toast.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "xiaodaka/$fileName")
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)

        Toast.makeText(this, "Downloading to Downloads/xiaodaka/$fileName", Toast.LENGTH_LONG).show()
    }

    /**
     * A blob URL is readable only inside the page, so the fetch runs as page script and the bytes
     * come back through the bridge.
     */
    fun handleBlobDownload(webView: WebView, url: String, contentDisposition: String, mimeType: String) {
        val filename = guessFilename(contentDisposition, mimeType)
        val script = buildBlobFetchScript(url, filename)
        webView.evaluateJavascript(script, null)
    }

    private fun guessFilename(contentDisposition: String, mimeType: String): String {
        // "blob" stands in for a URL; if guessing yields blank or exactly "blob", the name is
        // built from the clock. For example, "IMAGE/JPEG" lowercases to ".jpg", giving
        // download_<millis>.jpg.
        val guessed = URLUtil.guessFileName("blob", contentDisposition, mimeType)
        if (!guessed.isNullOrBlank() && guessed != "blob") return guessed
        val ext = when (mimeType.lowercase()) {
            "image/png" -> ".png"
            "image/jpeg", "image/jpg" -> ".jpg"
            "application/pdf" -> ".pdf"
            else -> ""
        }
        return "download_${System.currentTimeMillis()}$ext"
    }

    private fun buildBlobFetchScript(url: String, filename: String): String {
        // JSONObject.quote returns a quoted, escaped string literal, so the URL and filename are
        // inserted into the script as data and cannot end the string.
        val safeUrl = JSONObject.quote(url)
        val safeFilename = JSONObject.quote(filename)
        // The script reads the blob as a data URL and keeps the text after the first comma, the
        // base64 payload. A fetch failure reports an empty payload, which saveBlobToDownloads
        // treats as a failed download.
        return """
            (function() {
              fetch($safeUrl).then(function(response) {
                return response.blob();
              }).then(function(blob) {
                var reader = new FileReader();
                reader.onloadend = function() {
                  var dataUrl = reader.result || '';
                  var base64 = dataUrl.toString().split(',')[1] || '';
                  AndroidBridge.onBlobDownload(base64, blob.type || '', $safeFilename);
                };
                reader.readAsDataURL(blob);
              }).catch(function() {
                AndroidBridge.onBlobDownload('', '', $safeFilename);
              });
            })();
        """.trimIndent()
    }

    private fun saveBlobToDownloads(base64: String, mimeType: String, filename: String) {
        // Bridge calls arrive off the main thread, so the toast is posted to the UI thread.
        if (base64.isBlank()) {
            runOnUiThread { Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show() }
            return
        }
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // A blank filename gets a timestamped name without an extension.
        val name = filename.ifBlank { "download_${System.currentTimeMillis()}" }
        saveBytesToDownloads(bytes, name)
    }

    private fun saveDataUrlToDownloads(dataUrl: String, filename: String) {
        val bytes = decodeDataUrl(dataUrl)
        if (bytes == null) {
            runOnUiThread { Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show() }
            return
        }
        // The data-URL fallback name ends in .png, unlike the blob fallback.
        saveBytesToDownloads(bytes, filename.ifBlank { "download_${System.currentTimeMillis()}.png" })
    }

    private fun saveBytesToDownloads(data: ByteArray, filename: String) {
        val safeName = sanitizeFilename(filename)
        // The bytes are stored before the launch, because createDocumentLauncher's callback reads
        // them from this field.
        pendingDownloadBytes = data
        runOnUiThread {
            // Launching has to happen on the UI thread; safeName becomes the suggested title in
            // the save dialog.
            createDocumentLauncher.launch(safeName)
        }
    }

    private fun openShareSheet(intent: Intent, title: String) {
        // Sharing goes ahead only when isTrustedShareUrl accepts the page currently loaded.
        if (!isTrustedShareUrl(webViewRef?.url)) {
            Toast.makeText(this, "无法分享此内容，请返回小打卡后重试", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // A failure to start the chooser is logged and shown as a toast instead of crashing.
            startActivity(Intent.createChooser(intent, title))
        } catch (e: Exception) {
            Log.w("XiaodakaWebView", "Unable to open share sheet", e)
            Toast.makeText(this, "无法打开系统分享，请复制链接或保存图片后发送", Toast.LENGTH_LONG).show()
        }
    }

    private fun shareText(title: String, text: String, url: String) {
        runOnUiThread {
            // buildTextShareMessage returns null to refuse a share, and a toast explains why.
            val message = buildTextShareMessage(text, url)
            if (message == null) {
                Toast.makeText(this, "无法分享此链接，请复制链接后发送", Toast.LENGTH_LONG).show()
                return@runOnUiThread
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TITLE, title)
                putExtra(Intent.EXTRA_TEXT, message)
            }
            openShareSheet(intent, "分享给好友")
        }
    }

    private fun shareDataUrl(dataUrl: String, filename: String, title: String, text: String) {
        val bytes = decodeDataUrl(dataUrl)
        if (bytes == null) {
            runOnUiThread { Toast.makeText(this, "Share failed", Toast.LENGTH_LONG).show() }
            return
        }

        // Writing the file happens on a worker thread, and only opening the share sheet returns to
        // the UI thread.
        Thread {
            try {
                val safeFilename = sanitizeFilename(filename.ifBlank { "xiaodaka-poster.png" })
                // The file goes into cacheDir under its sanitized name, so sharing the same name
                // again overwrites the earlier file.
                val outputFile = File(cacheDir, safeFilename)
                outputFile.writeBytes(bytes)
                val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", outputFile)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Putting the URI in clipData as well lets the read grant reach the receiving
                    // app along with EXTRA_STREAM.
                    clipData = ClipData.newUri(contentResolver, title, uri)
                    putExtra(Intent.EXTRA_TITLE, title)
                    putExtra(Intent.EXTRA_TEXT, text)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runOnUiThread { openShareSheet(intent, title.ifBlank { "分享图片" }) }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, "Share failed", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        val commaIndex = dataUrl.indexOf(',')
        // A data URL needs its scheme prefix and a comma separating header from payload.
        if (!dataUrl.startsWith("data:", ignoreCase = true) || commaIndex < 0) return null
        val metadata = dataUrl.substring(0, commaIndex)
        // Only base64 payloads are accepted; a header like data:text/plain with no ;base64 returns
        // null.
        if (!metadata.contains(";base64", ignoreCase = true)) return null
        // runCatching turns malformed base64 into null, which callers report as a failed save or
        // share.
        return runCatching {
            Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT)
        }.getOrNull()
    }

    /**
     * Characters reserved in file names become underscores and the result is capped at 120
     * characters; for example, a/b:c.png becomes a_b_c.png.
     */
    private fun sanitizeFilename(filename: String): String {
        return filename.ifBlank { "download_${System.currentTimeMillis()}" }
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .take(120)
            .ifBlank { "download_${System.currentTimeMillis()}" }
    }

    /**
     * Page script calls these methods on a WebView background thread; each one forwards to an
     * activity method that moves UI work to the main thread.
     */
    inner class BlobDownloadBridge {
        @JavascriptInterface
        fun onBlobDownload(base64: String, mimeType: String, filename: String) {
            saveBlobToDownloads(base64, mimeType, filename)
        }

        @JavascriptInterface
        fun onDataUrlDownload(dataUrl: String, filename: String) {
            saveDataUrlToDownloads(dataUrl, filename)
        }

        @JavascriptInterface
        fun shareText(title: String, text: String, url: String) {
            this@MainActivity.shareText(title, text, url)
        }

        @JavascriptInterface
        fun shareDataUrl(dataUrl: String, filename: String, title: String, text: String) {
            this@MainActivity.shareDataUrl(dataUrl, filename, title, text)
        }
    }

    fun handleMediaPermissionRequest(request: PermissionRequest) {
        // A decision can grant, deny, or ask for microphone permission first, and the request is
        // resolved after that dialog.
        val decision = decideWebPermissionRequest(
            origin = request.origin?.toString(),
            requestedResources = request.resources,
            microphoneGranted = hasRuntimePermission(Manifest.permission.RECORD_AUDIO),
            cameraGranted = hasRuntimePermission(Manifest.permission.CAMERA),
        )
        Log.i(
            "XiaodakaWebView",
            "WebView media permission ${decision.action} origin=${request.origin} requested=${request.resources?.toList()} grant=${decision.grantResources}",
        )
        when (decision.action) {
            WebPermissionAction.GRANT -> resolveMediaPermission(request, decision.grantResources)
            WebPermissionAction.DENY -> resolveMediaPermission(request, emptyList())
            WebPermissionAction.REQUEST_MICROPHONE -> requestRecordAudioThenGrant(request)
        }
    }

    /**
     * The WebView has withdrawn this request, so the stored reference is dropped and the later
     * microphone result finds nothing to resolve.
     */
    fun handleMediaPermissionCanceled(request: PermissionRequest) {
        if (pendingMediaPermissionRequest === request) {
            pendingMediaPermissionRequest = null
        }
    }

    private fun hasRuntimePermission(permission: String): Boolean {
        return checkSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun resolveMediaPermission(request: PermissionRequest, resources: List<String>) {
        // WebView permission requests are answered on the UI thread, with an empty list meaning
        // deny.
        runOnUiThread {
            try {
                if (resources.isEmpty()) {
                    request.deny()
                } else {
                    request.grant(resources.toTypedArray())
                }
            } catch (e: RuntimeException) {
                Log.w("XiaodakaWebView", "WebView media permission request already finished", e)
            }
        }
    }

    private fun requestRecordAudioThenGrant(request: PermissionRequest) {
        runOnUiThread {
            // An older, different pending request is denied so it is not left unanswered; the same
            // request is kept.
            pendingMediaPermissionRequest?.takeIf { it !== request }?.let { previous ->
                resolveMediaPermission(previous, emptyList())
            }
            pendingMediaPermissionRequest = request
            try {
                recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } catch (e: IllegalStateException) {
                Log.w("XiaodakaWebView", "Unable to request RECORD_AUDIO", e)
                pendingMediaPermissionRequest = null
                resolveMediaPermission(request, emptyList())
            }
        }
    }

    internal fun openExternalAppUrl(webView: WebView, url: String): Boolean {
        // Returning false lets the WebView load the URL itself.
        if (!shouldOpenOutsideWebView(url)) return false

        val intent = try {
            if (url.startsWith("intent:", ignoreCase = true)) {
                // Clearing component and selector stops the URL from naming an explicit target, so
                // only activities that accept BROWSABLE intents can receive it.
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            }
        } catch (e: Exception) {
            Log.w("XiaodakaWebView", "Unable to parse external app URL: $url", e)
            Toast.makeText(this, "无法打开支付宝，请尝试扫码支付", Toast.LENGTH_LONG).show()
            // Returning true even after a parse failure stops the WebView from trying to load the
            // URL itself.
            return true
        }

        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // The fallback comes from the browser_fallback_url extra of an intent URL and is
            // loaded only if it uses https.
            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
            if (!fallbackUrl.isNullOrBlank() && fallbackUrl.startsWith("https://", ignoreCase = true)) {
                webView.loadUrl(fallbackUrl)
            } else {
                Toast.makeText(this, "未检测到支付宝 APP，请安装后重试或使用扫码支付", Toast.LENGTH_LONG).show()
            }
        } catch (e: SecurityException) {
            Log.w("XiaodakaWebView", "Android blocked external app URL: $url", e)
            Toast.makeText(this, "无法打开支付宝，请尝试扫码支付", Toast.LENGTH_LONG).show()
        }

        // True tells the caller the URL was handled here, whether or not an app opened.
        return true
    }
}
