package app.ixralix.android.sync

import java.net.URI

/**
 * Pure parsing of `ixralix-<variant>://…` deep links. Independent of android.*.
 *
 *  - `ixralix-<variant>://pair?code=…`  → [DeepLinkAction.Pair]
 *  - `ixralix-<variant>://sync`         → [DeepLinkAction.Sync]
 *  - `ixralix-<variant>://disconnect`   → [DeepLinkAction.Disconnect]
 *  - `ixralix-<variant>://permissions`  → [DeepLinkAction.Permissions]
 *
 * The scheme is validated against [scheme] (the scheme of the running APK);
 * a scheme for another variant never dispatches a local action.
 */
object DeepLinkParser {

    /** A deep link may be long, but bounded: the parser handles UNTRUSTED
     *  URIs, and unbounded input feeds the code field into regex work. */
    const val MAX_URL_LENGTH = 512

    /** A syntactically plausible single-use code (base64url / length bound):
     *  a hostile deep link filling the 512-char budget with reserved URI
     *  characters must not be able to smuggle percent-encodings. */
    const val MAX_CODE_LENGTH = 128
    /**
     * Only unreserved characters, 1 to 128 of them, so a '%' never gets through and
     * percent-encodings in the raw query are rejected rather than decoded.
     */
    private val CODE_PATTERN = Regex("^[A-Za-z0-9_-]{1,$MAX_CODE_LENGTH}$")

    /** A host-form `ixralix-*://` link (vs. the bare `ixralix-*:` custom-scheme
     *  URI). */
    fun isIxralixScheme(url: String): Boolean =
        url.startsWith("ixralix-", ignoreCase = true) && "://" in url

    fun parse(url: String?, scheme: String): DeepLinkAction? {
        if (url == null || url.length > MAX_URL_LENGTH) return null
        // Never trust an exception type from URI parsing: a crafted link must
        // reduce to "no action", not crash the intent handler.
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return null
        }
        // A URI without a scheme has a null scheme, which never equals the given one, so it yields
        // no action.
        if (!uri.scheme.equals(scheme, ignoreCase = true)) return null
        // Only the exact host-only shape dispatches: userinfo or a port would
        // make host extraction ambiguous (`…@google.com`), and any path or
        // fragment means this is not an expected link.
        if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
        val rawPath = uri.rawPath
        // An empty path and a lone "/" are both accepted, so `sync` and `sync/` dispatch the same
        // action.
        if (!rawPath.isNullOrEmpty() && rawPath != "/") return null
        // A null host (an authority that doesn't parse as a host) yields no action. Lowercasing
        // lets `SYNC` match.
        val host = uri.host?.lowercase() ?: return null
        val rawQuery = uri.rawQuery

        return when (host) {
            "pair" -> {
                // The other actions reject any query, so only `pair` needs one.
                if (rawQuery == null) return null
                // Exactly one `code` param, nothing more: a repeated or
                // extra param producing the same single-use code must not
                // be silently accepted.
                val params = rawQuery.split("&")
                if (params.size != 1 || !params[0].startsWith("code=")) return null
                // `code=` with an empty value gets past this line but fails the pattern's minimum
                // length of 1.
                val code = params[0].removePrefix("code=")
                // Syntactic gate: a malformed code yields no action.
                if (!CODE_PATTERN.matches(code)) return null
                DeepLinkAction.Pair(code)
            }
            "sync" -> if (rawQuery == null) DeepLinkAction.Sync else null
            "disconnect" -> if (rawQuery == null) DeepLinkAction.Disconnect else null
            "permissions" -> if (rawQuery == null) DeepLinkAction.Permissions else null
            else -> null
        }
    }
}
