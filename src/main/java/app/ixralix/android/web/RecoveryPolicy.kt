package app.ixralix.android.web

import java.net.URI

/**
 * Recovery policy for WebView error handling, kept free of Android WebView classes.
 *
 * Only idempotent navigations (`GET`, same allowed origin, no unsafe path or query key) may be
 * repeated automatically; everything else is refused.
 */
object RecoveryPolicy {

    // Delays between automatic retries: 2s, 5s, 10s.
    val RETRY_DELAYS_MS: List<Long> = listOf(2_000L, 5_000L, 10_000L)

    // WebViewClient error codes treated as transient (worth a bounded automatic retry).
    const val ERROR_HOST_LOOKUP: Int = -2
    const val ERROR_CONNECT: Int = -6
    const val ERROR_IO: Int = -7
    const val ERROR_TIMEOUT: Int = -8
    const val ERROR_UNKNOWN: Int = -1

    // Substrings of Chromium network error descriptions that also indicate a transient condition.
    private val TRANSIENT_NET_ERRORS = listOf(
        "ERR_NETWORK_CHANGED",
        "ERR_INTERNET_DISCONNECTED",
        "ERR_NAME_NOT_RESOLVED",
        "ERR_NAME_RESOLUTION_FAILED",
        "ERR_NETWORK_IO_SUSPENDED",
        "ERR_CONNECTION_CLOSED",
        "ERR_CONNECTION_RESET",
        "ERR_CONNECTION_REFUSED",
        "ERR_CONNECTION_TIMED_OUT",
        "ERR_CONNECTION_FAILED",
        "ERR_ADDRESS_UNREACHABLE",
        "ERR_TIMED_OUT",
        "ERR_EMPTY_RESPONSE",
    )

    /**
     * True for the transient error codes, or for [ERROR_UNKNOWN] when [description] names one of
     * the transient Chromium network errors.
     */
    fun isTransientNetworkError(errorCode: Int, description: String?): Boolean = when (errorCode) {
        ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_IO, ERROR_TIMEOUT -> true
        ERROR_UNKNOWN -> description != null && TRANSIENT_NET_ERRORS.any { description.contains(it) }
        else -> false
    }

    /**
     * Decides whether a `url` (and the request `method`) may be re-navigated automatically.
     * Only a `GET` to the allowed origin whose path and query keys are not on the unsafe lists
     * is repeatable; everything else, including an unparsable URL, is refused.
     */
    fun isSafeToRepeat(url: String?, method: String?, allowedBase: String): Boolean {
        if (!"GET".equals(method, ignoreCase = true)) return false
        if (!OriginPolicy.isSameOrigin(url, allowedBase)) return false
        val uri = try {
            URI(url!!)
        } catch (_: Exception) {
            return false
        }
        val path = (uri.path ?: "").trimEnd('/').ifEmpty { "/" }.lowercase()
        if (UNSAFE_PATH_PREFIXES.any { path == it.trimEnd('/') || path.startsWith(it) }) return false
        if (UNSAFE_PATH_SUFFIXES.any { path.endsWith(it) }) return false
        val keys = (uri.rawQuery ?: "")
            .split('&')
            .filter { it.isNotEmpty() }
            .map { it.substringBefore('=').lowercase() }
        if (keys.any { it in UNSAFE_QUERY_KEYS }) return false
        return true
    }

    /**
     * Returns the saved URL to re-navigate to, or null when there is nothing repeatable
     * (no URL, or one that fails [isSafeToRepeat]).
     */
    fun restoreTarget(saved: String?, allowedBase: String): String? =
        saved?.takeIf { isSafeToRepeat(it, "GET", allowedBase) }

    // Paths that must never be auto-repeated.
    private val UNSAFE_PATH_PREFIXES = listOf(
        "/api/",
        "/auth/",
        "/export",
        "/app-installieren/android",
        "/abo/aktivierung",
        "/abo/rueckkehr",
        "/vertrag/",
        "/account-deletion",
        "/einladung",
        "/reset-password",
        "/logout",
    )

    private val UNSAFE_PATH_SUFFIXES = listOf("/pdf", "/download")

    // Query parameter names that make a URL unsafe to repeat. Only the keys are inspected.
    private val UNSAFE_QUERY_KEYS = setOf(
        "token",
        "token_hash",
        "code",
        "ba_token",
        "subscription_id",
        "session_id",
        "payment",
        "checkout",
        "download",
    )
}
