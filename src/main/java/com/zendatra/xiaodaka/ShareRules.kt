/*
 * Gates sharing on the link's origin: a URL passes only as https on the site's host or a
 * subdomain, and a text message is built only around such a link.
 */
package com.zendatra.xiaodaka

import java.net.URI

/**
 * Computed once from APP_SITE_URL. Hosts are lowercased before the comparison, so this must be
 * lowercase too.
 */
private val APP_SITE_HOST = URI(APP_SITE_URL).host

/**
 * True only for an https URL on the app site's host or one of its subdomains.
 */
internal fun isTrustedShareUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    // A string that java.net.URI cannot parse gives false instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    // The leading dot in the suffix stops a host that merely ends with the site's name; text
    // before an @ is userinfo and does not change the parsed host.
    return host == APP_SITE_HOST || host.endsWith(".$APP_SITE_HOST")
}

/**
 * The trimmed text with the link on the next line, or the link alone for a blank text; null when
 * the link is not one that [isTrustedShareUrl] accepts.
 */
internal fun buildTextShareMessage(text: String, url: String): String? {
    if (!isTrustedShareUrl(url)) return null
    val trimmedText = text.trim()
    return if (trimmedText.isEmpty()) url else "$trimmedText\n$url"
}
