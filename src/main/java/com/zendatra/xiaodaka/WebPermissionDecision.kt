/*
 * Pairs a permission outcome with the resource strings to grant, which default to an empty list.
 */
package com.zendatra.xiaodaka

internal data class WebPermissionDecision(
    val action: WebPermissionAction,
    val grantResources: List<String> = emptyList()
)
