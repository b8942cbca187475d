package app.ixralix.android.sync

/**
 * Scheduling boundary, so the concrete scheduler stays out of the sync core.
 */
interface SyncScheduler {
    /** Keep the periodic sync scheduled. */
    fun ensurePeriodic()

    /** Enqueue a one-shot sync for [trigger]. */
    fun enqueueOnce(trigger: SyncTrigger)

    /** Cancel the periodic and any one-shot sync. */
    fun cancelAll()
}
