/*
 * The possible outcomes of a web permission decision, including asking for microphone access.
 */
package com.zendatra.xiaodaka

internal enum class WebPermissionAction {
    GRANT,
    DENY,
    REQUEST_MICROPHONE
}
