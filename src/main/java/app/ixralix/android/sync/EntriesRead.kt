package app.ixralix.android.sync

/** All Health Connect entries of a type + whether the read was complete. */
data class EntriesRead(val entries: List<SyncEntry>, val complete: Boolean)
