/*
 * Exercises the chrome client's onShowFileChooser path end to end. It checks which picker the
 * activity starts for given accept types and capture flag, how the camera permission gates the
 * camera offer, and that a pick reaches the page's callback only once. resolvePhotoPickerMediaType
 * is also checked on its own. The delivered list records every callback call, with null kept as
 * null, so its size shows how often the page was answered.
 */
package com.zendatra.xiaodaka

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val app = launchApp()
    private val activity = app.first
    private val webView = app.second
    private val delivered = mutableListOf<List<Uri>?>()

    /**
     * The params are minimal, and createIntent returns a plain GET_CONTENT for any type, so the
     * tests see only what the activity adds around it.
     */
    private fun showFileChooser(vararg acceptTypes: String, capture: Boolean = false): Boolean {
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*acceptTypes)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Each delivery appends one entry; a null array from the activity is stored as a null
        // entry.
        val callback = ValueCallback<Array<Uri>> { delivered.add(it?.toList()) }
        // The result is the client's return value, which the tests expect to be true.
        return webView.webChromeClient!!.onShowFileChooser(webView, callback, params)
    }

    private fun answer(request: Intent, picked: Uri) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
    }

    @Test
    fun imageRequestOpensThePhotoPickerAndThePickReachesThePage() {
        val picked = Uri.parse("content://media/picker/1")
        assertTrue(showFileChooser("image/*"))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // An image-only accept type without capture opens the system photo picker instead of the
        // generic chooser.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)

        answer(request, picked)
        assertEquals(listOf(listOf(picked)), delivered)
    }

    @Test
    fun anyFileRequestOpensTheChooserAndItsResultReachesThePageOnce() {
        val picked = Uri.parse("content://docs/report.pdf")
        assertTrue(showFileChooser("*/*"))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, request.action)
        // No camera was asked for, so the chooser carries no extra initial intents.
        assertNull(request.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))

        answer(request, picked)
        // The same result is sent a second time, and delivered must still hold a single entry.
        answer(request, picked)
        assertEquals(listOf(listOf(picked)), delivered)
    }

    @Test
    fun captureAsksForTheCameraAndOffersItOnlyAfterAGrant() {
        showFileChooser("image/*", capture = true)
        // Capture asks only for CAMERA, and no chooser is started until the prompt is answered.
        assertEquals(listOf(android.Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionPrompt(activity, granted = true)
        val withCamera = shadowOf(activity).nextStartedActivityForResult.intent
        // After a grant, the first initial intent of the chooser is a camera capture.
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.first()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera writes to a URI served by the app's own FileProvider authority.
        assertEquals("com.zendatra.xiaodaka.fileprovider", output.authority)

        // A second capture request is made on the same activity, this time followed by a refused
        // prompt.
        showFileChooser("image/*", capture = true)
        answerPermissionPrompt(activity, granted = false)
        val withoutCamera = shadowOf(activity).nextStartedActivityForResult.intent
        assertNull(withoutCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        // delivered ends as one null entry, although no result was sent to either chooser.
        assertEquals(listOf(null), delivered)
    }

    @Test
    fun photoPickerRule() {
        assertNull(resolvePhotoPickerMediaType(arrayOf("image/*"), captureRequested = true))
        assertNull(resolvePhotoPickerMediaType(null, captureRequested = false))
        // Blank entries, and comma lists made only of blanks, leave no type, so the result is
        // null.
        assertNull(resolvePhotoPickerMediaType(arrayOf("", " , "), captureRequested = false))
        // One entry that is neither image nor video, such as .pdf, rules out the photo picker for
        // the whole request.
        assertNull(resolvePhotoPickerMediaType(arrayOf("image/*", ".pdf"), captureRequested = false))
        // A bare image/ with no subtype does not count as an image type.
        assertNull(resolvePhotoPickerMediaType(arrayOf("image/"), captureRequested = false))
        // An entry may be a comma list and is matched without case; the empty entry is skipped,
        // which leaves only images.
        assertEquals(
            PhotoPickerMediaType.IMAGE_ONLY,
            resolvePhotoPickerMediaType(arrayOf("image/png, IMAGE/JPEG", ""), captureRequested = false)
        )
        assertEquals(PhotoPickerMediaType.VIDEO_ONLY, resolvePhotoPickerMediaType(arrayOf("video/mp4"), false))
        // Images and videos together select the combined mode.
        assertEquals(
            PhotoPickerMediaType.IMAGE_AND_VIDEO,
            resolvePhotoPickerMediaType(arrayOf("image/*", "video/*"), captureRequested = false)
        )
    }
}
