/*
 * Classifies a URL by its scheme alone, telling whether a navigation must be handed to another app
 * instead of loading in the WebView.
 */
package com.zendatra.xiaodaka

/**
 * Schemes of the payment app's links, which the WebView cannot load itself.
 */
private val EXTERNAL_APP_SCHEMES = setOf("intent", "alipays", "alipay")

/**
 * True for intent:, alipays: and alipay: URLs (scheme compared without case); every other URL,
 * http(s) pages among them, stays in the WebView.
 */
internal fun shouldOpenOutsideWebView(url: String): Boolean {
    val scheme = url.substringBefore(':', missingDelimiterValue = "")
    return scheme.lowercase() in EXTERNAL_APP_SCHEMES
}
