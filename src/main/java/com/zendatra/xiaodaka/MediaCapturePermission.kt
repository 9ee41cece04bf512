/*
 * Decides how to answer a web page's media-capture permission request from its origin, the
 * requested resource strings and the app's current microphone and camera grants, and returns a
 * WebPermissionDecision. webViewGrantCoversRequest then checks whether a grant answers every
 * recognized resource of a request. Only the four resource strings declared here are ever granted;
 * any other string is dropped.
 */
package com.zendatra.xiaodaka

internal const val WEB_RESOURCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"
internal const val WEB_RESOURCE_VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"
internal const val WEB_RESOURCE_PROTECTED_MEDIA_ID = "android.webkit.resource.PROTECTED_MEDIA_ID"
internal const val WEB_RESOURCE_MIDI_SYSEX = "android.webkit.resource.MIDI_SYSEX"

/**
 * These are the only resource strings that can appear in a grant, and the only ones
 * webViewGrantCoversRequest compares.
 */
private val ACKNOWLEDGED_WEB_RESOURCES = setOf(
    WEB_RESOURCE_AUDIO_CAPTURE,
    WEB_RESOURCE_VIDEO_CAPTURE,
    WEB_RESOURCE_PROTECTED_MEDIA_ID,
    WEB_RESOURCE_MIDI_SYSEX
)

internal fun decideWebPermissionRequest(
    origin: String?,
    requestedResources: Array<String>?,
    microphoneGranted: Boolean,
    cameraGranted: Boolean
): WebPermissionDecision {
    if (!isTrustedShareUrl(origin)) return WebPermissionDecision(WebPermissionAction.DENY)

    // Blank and repeated entries are removed, so a null or all-blank array reaches the empty check
    // and is denied.
    val resources = requestedResources
        .orEmpty()
        .filter { it.isNotBlank() }
        .distinct()

    if (resources.isEmpty()) return WebPermissionDecision(WebPermissionAction.DENY)

    val includesAudio = resources.contains(WEB_RESOURCE_AUDIO_CAPTURE)
    val includesVideo = resources.contains(WEB_RESOURCE_VIDEO_CAPTURE)

    // Audio is checked before video, so a request for both is decided by the audio branches alone.
    when {
        // No resources are returned here, so nothing is granted while microphone access is being
        // requested.
        includesAudio && !microphoneGranted -> {
            return WebPermissionDecision(
                action = WebPermissionAction.REQUEST_MICROPHONE,
                grantResources = emptyList()
            )
        }

        includesAudio -> {
            return WebPermissionDecision(
                action = WebPermissionAction.GRANT,
                grantResources = resources.filter { it in ACKNOWLEDGED_WEB_RESOURCES }
            )
        }

        // Without the camera grant, a video request is denied outright, whereas a missing
        // microphone grant leads to a request.
        includesVideo && !cameraGranted -> {
            return WebPermissionDecision(action = WebPermissionAction.DENY)
        }

        includesVideo -> {
            return WebPermissionDecision(
                action = WebPermissionAction.GRANT,
                grantResources = resources.filter { resource ->
                    resource == WEB_RESOURCE_VIDEO_CAPTURE ||
                        resource == WEB_RESOURCE_PROTECTED_MEDIA_ID ||
                        resource == WEB_RESOURCE_MIDI_SYSEX
                }
            )
        }
    }

    // This is reached only when neither capture resource is present; for example,
    // [PROTECTED_MEDIA_ID, "other"] grants only PROTECTED_MEDIA_ID.
    val grantedResources = resources.filter { it in ACKNOWLEDGED_WEB_RESOURCES }
    return if (grantedResources.isEmpty()) {
        WebPermissionDecision(action = WebPermissionAction.DENY)
    } else {
        WebPermissionDecision(
            action = WebPermissionAction.GRANT,
            grantResources = grantedResources
        )
    }
}

internal fun webViewGrantCoversRequest(
    requestedResources: Collection<String>,
    grantedResources: Collection<String>
): Boolean {
    // Unrecognized strings are ignored on both sides, so a request with no recognized resources is
    // always covered; for example, requested [VIDEO_CAPTURE, "x"] with granted [VIDEO_CAPTURE]
    // gives true.
    val requested = requestedResources.filter { it in ACKNOWLEDGED_WEB_RESOURCES }.toSet()
    val granted = grantedResources.filter { it in ACKNOWLEDGED_WEB_RESOURCES }.toSet()
    return granted.containsAll(requested)
}
