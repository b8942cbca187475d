package app.ixralix.android.sync

/**
 * Per-entry metadata.
 *
 * @property id [SyncEntry.id]
 * @property origin origin of the entry
 * @property device device name, or null
 * @property method method code, or null
 */
data class EntryMeta(val id: String, val origin: String, val device: String?, val method: Int?)
