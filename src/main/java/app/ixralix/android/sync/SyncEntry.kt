package app.ixralix.android.sync

/**
 * Common shape of a sync record: its type and metadata.
 */
sealed interface SyncEntry {
    val type: HealthType
    val meta: EntryMeta
}
