package app.ixralix.android.web

import java.net.URI

/**
 * Same-origin check against the allowed base: the base's scheme must be
 * allowed (https, or http for the emulator loopback), and the candidate must
 * match its scheme, have a host without user info, and match its host and
 * port. Blank or malformed URLs fail closed.
 */
object OriginPolicy {
    fun isSameOrigin(url: String?, allowedBase: String): Boolean {
        // Null or blank never matches, even when allowedBase is blank.
        if (url.isNullOrBlank()) return false
        return try {
            val candidate = URI(url)
            val allowed = URI(allowedBase)
            // A relative candidate has a null scheme, so the scheme check fails. Candidates with
            // user info are refused even if the host matches.
            allowed.schemeAllowed() &&
                candidate.scheme.equals(allowed.scheme, ignoreCase = true) &&
                candidate.userInfo == null &&
                !candidate.host.isNullOrEmpty() &&
                candidate.host.equals(allowed.host, ignoreCase = true) &&
                portOf(candidate) == portOf(allowed)
        } catch (e: Exception) {
            // A malformed URL throws URISyntaxException from URI(). It is treated as not
            // same-origin.
            false
        }
    }

    // Plain http is allowed only for the emulator loopback base.
    private fun URI.schemeAllowed(): Boolean =
        scheme.equals("https", ignoreCase = true) ||
            (scheme.equals("http", ignoreCase = true) && host == "10.0.2.2")

    // A portless URI reports -1; use 80 for http and 443 otherwise so
    // `https://host:443` and `https://host` match.
    private fun portOf(uri: URI): Int =
        if (uri.port == -1) {
            if (uri.scheme.equals("http", ignoreCase = true)) 80 else 443
        } else {
            uri.port
        }
}
