package app.ixralix.android.sync

/**
 * Guarantees the periodic sync job is queued.
 *
 * Uses [PeriodicPolicy.UPDATE], so whatever is queued under the name is
 * replaced with [SPEC].
 */
class PeriodicScheduleEnsurer(private val queue: PeriodicQueue) {

    fun ensure() {
        // With UPDATE, repeated calls replace the job under this name rather than adding more.
        queue.enqueueUnique(SchedulePlan.PERIODIC_NAME, SPEC, PeriodicPolicy.UPDATE)
    }

    companion object {
        /** The schedule requested for the periodic sync job. */
        val SPEC: PeriodicSpec = PeriodicSpec(
            SchedulePlan.PERIOD_MINUTES,
            SchedulePlan.FLEX_MINUTES,
            SchedulePlan.INITIAL_DELAY_MINUTES,
            SchedulePlan.BACKOFF_MINUTES,
            true,
        )
    }
}
