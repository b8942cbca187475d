/*
 * A successful pair reply: PairingFlow stores its token, id and hint, and returns the config.
 */
package app.ixralix.android.sync

data class PairResponse(
    val token: String,
    val connectionId: String,
    val accountHint: String,
    val config: ServerConfig,
)
