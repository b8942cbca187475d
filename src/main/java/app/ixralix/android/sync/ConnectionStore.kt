package app.ixralix.android.sync

interface ConnectionStore {
    /**
     * Returns null when nothing usable is stored, including after an unreadable blob.
     */
    fun load(): StoredConnection?
    fun save(connection: StoredConnection)
    /** When [onlyIfConnectionId] is non-null, drop the record only if the stored connectionId matches. */
    fun clear(onlyIfConnectionId: String? = null)
}
