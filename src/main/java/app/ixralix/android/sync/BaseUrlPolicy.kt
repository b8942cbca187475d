package app.ixralix.android.sync

import java.net.URI

/**
 * Eingabe-Gate der Server-Adresse. Erlaubt sind `https`-Origins plus der lokale
 * Debug-Endpunkt des Emulators (`http://10.0.2.2:<port>`), jeweils ohne
 * Userinfo/Pfad/Query/Fragment. `https://x/y`, Userinfo und fremde `http`-Hosts
 * fallen hier durch.
 */
object BaseUrlPolicy {
    fun isAllowed(base: String): Boolean = try {
        val uri = URI(base)
        // A path of just "/" still counts as a bare origin. A URI without a host never passes.
        val bareOrigin = (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
            uri.userInfo == null && uri.query == null && uri.fragment == null &&
            !uri.host.isNullOrEmpty()
        when {
            !bareOrigin -> false
            uri.scheme.equals("https", ignoreCase = true) -> true
            uri.scheme.equals("http", ignoreCase = true) -> uri.host == "10.0.2.2"
            else -> false
        }
    } catch (_: Exception) {
        // Malformed input makes URI throw, which counts as not allowed.
        false
    }
}
