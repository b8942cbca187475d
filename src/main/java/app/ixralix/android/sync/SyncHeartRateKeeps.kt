/*
 * Collects keep refs for non-empty heart-rate series in page; always returns true.
 */
package app.ixralix.android.sync

import kotlin.jvm.internal.Ref

internal fun collectHeartRateKeeps(
    page: List<HeartRateSeries>,
    keepOverflow: Ref.BooleanRef,
    keep: LinkedHashSet<KeepRef>,
): Boolean {
    for (series in page) {
        if (series.points.isEmpty() || keepOverflow.element) continue
        keep.add(KeepRef(series.meta.origin, series.meta.id))
        if (keep.size > Protocol.MAX_KEEP_ENTRIES) {
            // Once over MAX_KEEP_ENTRIES, the set is emptied and the flag skips all later series.
            keepOverflow.element = true
            keep.clear()
        }
    }
    return true
}
