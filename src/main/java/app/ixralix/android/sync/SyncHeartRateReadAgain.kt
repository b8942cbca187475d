/*
 * Re-sends heart-rate series whose keep ref is in missing, each at most once via sent; returns
 * false when a batch add fails.
 */
package app.ixralix.android.sync

internal suspend fun readAgainHeartRatePage(
    page: List<HeartRateSeries>,
    missing: HashSet<KeepRef>,
    sent: HashSet<KeepRef>,
    batcher: HeartRateBatcher,
): Boolean {
    for (series in page) {
        val ref = KeepRef(series.meta.origin, series.meta.id)
        if (series.points.isNotEmpty() && ref in missing && sent.add(ref) && !batcher.add(series)) return false
    }
    return true
}
