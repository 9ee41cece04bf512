/*
 * Injects a one-shot script that resets a hidden overflow on the page's root elements, so the page
 * can scroll again.
 */
package com.zendatra.xiaodaka

import android.webkit.WebView

/**
 * Clears the `overflow: hidden` that a page dialog can leave on the html and body elements while
 * the app is in another activity (the file chooser, the share sheet), so the page scrolls again.
 */
internal fun forceUnlockScroll(webView: WebView) {
    val script = """
        (function() {
          [document.documentElement, document.body].forEach(function(element) {
            if (element && element.style.overflow === 'hidden') {
              element.style.overflow = '';
            }
          });
        })();
    """.trimIndent()
    webView.evaluateJavascript(script, null)
}
