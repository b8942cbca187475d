package app.ixralix.android.sync

/**
 * Accumulates the ungrouped heart-rate points of a sync and cuts them into
 * entries and requests that stay below the configured limits.
 */
class HeartRateBatcher(
    private val maxPoints: Int = HeartRateLimits.MAX_POINTS_PER_REQUEST,
    private val maxEntries: Int = HeartRateLimits.MAX_ENTRIES_PER_REQUEST,
    private val maxBytes: Int = HeartRateLimits.MAX_REQUEST_BYTES,
    private val maxPointsPerEntry: Int = HeartRateLimits.MAX_POINTS_PER_ENTRY,
    private val send: suspend (List<HeartRateEntry>) -> Boolean,
) {
    private val pending = mutableListOf<HeartRateEntry>()
    private var pendingPoints = 0
    private var pendingBytes = 0
    /**
     * Once a send fails this is never cleared, so all later add and flush calls return false.
     */
    private var failed = false

    /** Adds a series; possibly flushes when the limits are reached. */
    suspend fun add(series: HeartRateSeries): Boolean {
        if (failed) return false
        for (entry in HeartRateSplitter.split(series, maxPointsPerEntry)) {
            val bytes = estimateBytes(entry)
            val wouldExceed = pending.size + 1 > maxEntries
                || pendingPoints + entry.points.size > maxPoints
                || pendingBytes + bytes > maxBytes
            // An empty batch always takes the entry, even one over a limit alone, so it is never
            // dropped.
            if (pending.isNotEmpty() && wouldExceed) {
                if (!flush()) return false
            }
            pending.add(entry)
            pendingPoints += entry.points.size
            pendingBytes += bytes
        }
        return true
    }

    /** Sends the current batch; reports success. */
    suspend fun flush(): Boolean {
        if (failed) return false
        if (pending.isEmpty()) return true
        val batch = ArrayList(pending)
        // Cleared before sending, so entries of a failed batch are not retried.
        pending.clear()
        pendingPoints = 0
        pendingBytes = 0
        val ok = send(batch)
        if (!ok) failed = true
        return !failed
    }

    companion object {
        /** Estimates an entry's size in bytes. */
        fun estimateBytes(entry: HeartRateEntry): Int {
            // Example: id 10 chars, origin 5, no device, 1,000 points gives 200 + 30 + 20,000 =
            // 20,230.
            val fixed = 200 + (entry.meta.id.length + entry.meta.origin.length + (entry.meta.device?.length ?: 0)) * 2
            return fixed + entry.points.size * 20
        }
    }
}
