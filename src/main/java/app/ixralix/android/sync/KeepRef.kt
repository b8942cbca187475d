package app.ixralix.android.sync

/** A record the server is to keep: its origin package and its id. */
data class KeepRef(val origin: String, val id: String)
