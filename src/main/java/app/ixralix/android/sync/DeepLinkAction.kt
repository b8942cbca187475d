/*
 * Closed set of four actions; only pairing carries data, its code string.
 */
package app.ixralix.android.sync

sealed interface DeepLinkAction {
    data class Pair(val code: String) : DeepLinkAction
    data object Sync : DeepLinkAction
    data object Permissions : DeepLinkAction
    data object Disconnect : DeepLinkAction
}
