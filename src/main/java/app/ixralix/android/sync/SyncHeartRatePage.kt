package app.ixralix.android.sync

import kotlin.jvm.internal.Ref

/**
 * Processes one page of heart-rate series: dedupe keep refs (until more than 20000 are kept), then batch.
 * Returns false if a batch send failed.
 */
internal suspend fun addHeartRatePage(
    page: List<HeartRateSeries>,
    keepOverflow: Ref.BooleanRef,
    keep: LinkedHashSet<KeepRef>,
    batcher: HeartRateBatcher,
): Boolean {
    for (series in page) {
        if (series.points.isEmpty()) continue // a series with no samples has nothing to record
        if (!keepOverflow.element) {
            // Skip series already seen in this run.
            if (!keep.add(KeepRef(series.meta.origin, series.meta.id))) continue
            // Past 20000 refs, tracking stops for good: the set is emptied and later series,
            // duplicates included, go straight to the batcher.
            if (keep.size > Protocol.MAX_KEEP_ENTRIES) {
                keepOverflow.element = true
                keep.clear()
            }
        }
        if (!batcher.add(series)) return false
    }
    return true
}
