package app.ixralix.android.sync

/**
 * Persistence abstraction for per-type change tokens and control stamps,
 * scoped to a `connectionId`.
 */
interface ChangeStateStore {
    /**
     * Never null: missing, unreadable or mismatched state still yields a value.
     */
    fun get(connectionId: String, type: HealthType): TypeSyncState
    fun put(connectionId: String, type: HealthType, state: TypeSyncState)
    fun remove(connectionId: String, type: HealthType)
    fun clearAll()
}
