package app.ixralix.android.sync

/**
 * Background-sync scheduling constants.
 */
object SchedulePlan {
  /** Unique periodic-work name. */
  const val PERIODIC_NAME = "ixralix-health-sync-periodic"

  /** Unique one-off work name. */
  const val ONCE_NAME = "ixralix-health-sync-once"

  /**
   * Hourly, so 24 runs fit in one LEGACY_PERIOD_MINUTES day (24 × 60 = 1,440).
   */
  const val PERIOD_MINUTES = 60L

  const val FLEX_MINUTES = 15L

  const val INITIAL_DELAY_MINUTES = 0L

  /** The earlier daily cadence. */
  const val LEGACY_PERIOD_MINUTES = 24 * 60L

  const val BACKOFF_MINUTES = 15L
}
