package app.ixralix.android.sync

/** A type's stored change token and the time of its last control pass. */
data class TypeSyncState(val changesToken: String?, val lastControlAtMillis: Long?) {
    companion object {
        val EMPTY = TypeSyncState(null, null)
    }
}
