/*
 * Shared test helpers that start MainActivity under Robolectric and reach the pieces the tests
 * drive: the WebView, its registered bridge, permission prompts and background work. The other
 * helpers work on what launchApp returns, so it runs first in each test class.
 */
package com.zendatra.xiaodaka

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app as the launcher does and returns it with the WebView that it shows. */
fun launchApp(): Pair<MainActivity, WebView> {
    // FileProvider caches its roots for the process, and each test has a cacheDir of its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
        .clear()
    // setup() takes the activity through create, start and resume, so the Compose content and the
    // WebView already exist.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The !! fails the test at once if the activity exposes no WebView after setup.
    return activity to activity.webViewRef!!
}

/** The object that the app registers as the page's `AndroidBridge`. */
fun androidBridge(webView: WebView) =
    shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.BlobDownloadBridge

/** Answers the activity's last permission prompt as Android would. */
fun answerPermissionPrompt(activity: MainActivity, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    // Clears the activity's private flag for an outstanding permission request, so the next
    // requestPermissions call in the same test counts as new instead of still pending.
    Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest")
        .apply { isAccessible = true }
        .setBoolean(activity, false)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Only one result is sent, which fits prompts for a single permission, like the camera and
    // microphone prompts in these tests.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
}

/** Runs the main looper until [done] holds, for work that the app hands to a thread of its own. */
fun awaitOnMainLooper(done: () -> Boolean) {
    // Up to 500 rounds of 20 ms give the work about ten seconds; after that the final assertion
    // reports a timeout together with the latest toast text.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out: " + ShadowToast.getTextOfLatestToast(), done())
}
