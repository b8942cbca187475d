package app.ixralix.android.sync

/** Default limits used by HeartRateBatcher and HeartRateSplitter. */
object HeartRateLimits {
    const val MAX_POINTS_PER_REQUEST = 5_000
    const val MAX_ENTRIES_PER_REQUEST = 500
    const val MAX_REQUEST_BYTES = 900_000
    /**
     * Five full entries exactly reach MAX_POINTS_PER_REQUEST.
     */
    const val MAX_POINTS_PER_ENTRY = 1_000
}
