/*
 * Covers how page requests for camera, microphone and other web resources are answered.
 * decideWebPermissionRequest chooses to grant, to deny or to ask Android first, and the activity
 * holds a pending request across the runtime prompt and drops it on cancel. Each request is a
 * PageRequest fake that records grant and deny calls, so the tests read the page's outcome from
 * it.
 */
package com.zendatra.xiaodaka

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPermissionTest {
    private val app = launchApp()
    private val activity = app.first
    private val chromeClient = app.second.webChromeClient!!

    /**
     * granted stays null and denied stays false until the activity answers, so null after a prompt
     * means no answer reached the page.
     */
    private class PageRequest(private val origin: String, private vararg val names: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*names)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * The origin defaults to the site's own. The request goes to the chrome client at once and is
     * returned for later checks.
     */
    private fun ask(vararg names: String, origin: String = "https://xiaodaka.zendatra.com") =
        PageRequest(origin, *names).also { chromeClient.onPermissionRequest(it) }

    @Test
    fun microphoneIsAskedForThenGrantedOrDenied() {
        val granted = ask(WEB_RESOURCE_AUDIO_CAPTURE)
        // Without RECORD_AUDIO the request is held while Android is asked for that one permission.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionPrompt(activity, granted = true)
        // A granted prompt grants the page exactly the resource it asked for.
        assertEquals(listOf(WEB_RESOURCE_AUDIO_CAPTURE), granted.granted)

        val refused = ask(WEB_RESOURCE_AUDIO_CAPTURE)
        answerPermissionPrompt(activity, granted = false)
        assertTrue(refused.denied)
    }

    @Test
    fun cameraWithItsGrantIsGrantedAtOnceAndOtherOriginsAreDenied() {
        // With CAMERA already held, no prompt is needed and the grant is immediate.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(WEB_RESOURCE_VIDEO_CAPTURE), ask(WEB_RESOURCE_VIDEO_CAPTURE).granted)
        // An origin other than the site is denied even though the camera permission is held.
        assertTrue(ask(WEB_RESOURCE_VIDEO_CAPTURE, origin = "https://example.com").denied)
    }

    @Test
    fun cancelClearsThePendingRequest() {
        val request = ask(WEB_RESOURCE_AUDIO_CAPTURE)
        // After a cancel the activity has forgotten the request, so a later grant reaches no page.
        chromeClient.onPermissionRequestCanceled(request)
        answerPermissionPrompt(activity, granted = true)
        assertNull(request.granted)
    }

    @Test
    fun decisionRule() {
        // Both Android permissions default to held, so each case shows the effect of only the one
        // flag turned off.
        fun decide(vararg names: String, microphone: Boolean = true, camera: Boolean = true) =
            decideWebPermissionRequest("https://xiaodaka.zendatra.com", arrayOf(*names), microphone, camera)

        // Blank and repeated names are dropped in first-seen order. With audio in the same
        // request, video is granted even though camera is false; the video-only case below is
        // denied.
        assertEquals(
            WebPermissionDecision(WebPermissionAction.GRANT, listOf(WEB_RESOURCE_AUDIO_CAPTURE, WEB_RESOURCE_VIDEO_CAPTURE)),
            decide(" ", WEB_RESOURCE_AUDIO_CAPTURE, WEB_RESOURCE_AUDIO_CAPTURE, WEB_RESOURCE_VIDEO_CAPTURE, camera = false)
        )
        // A missing microphone permission leads to asking Android, not to a denial.
        assertEquals(WebPermissionAction.REQUEST_MICROPHONE, decide(WEB_RESOURCE_AUDIO_CAPTURE, microphone = false).action)
        // Unknown names alone, or no names at all, leave nothing to grant, so the request is
        // denied.
        assertEquals(WebPermissionDecision(WebPermissionAction.DENY), decide("x.unknown"))
        assertEquals(WebPermissionDecision(WebPermissionAction.DENY), decide())
        assertEquals(WebPermissionDecision(WebPermissionAction.DENY), decide(WEB_RESOURCE_VIDEO_CAPTURE, camera = false))
        // Unknown names are dropped and known ones kept, so a mixed request is still granted.
        assertEquals(
            listOf(WEB_RESOURCE_VIDEO_CAPTURE, WEB_RESOURCE_PROTECTED_MEDIA_ID),
            decide(WEB_RESOURCE_VIDEO_CAPTURE, "x.unknown", WEB_RESOURCE_PROTECTED_MEDIA_ID).grantResources
        )
        // MIDI sysex passes too, so the grant list covers more than camera and microphone.
        assertEquals(listOf(WEB_RESOURCE_MIDI_SYSEX), decide("x.unknown", WEB_RESOURCE_MIDI_SYSEX).grantResources)
    }
}
