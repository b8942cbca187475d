/*
 * Cuts a heart-rate series into size-capped entries, or one entry into two ordered halves.
 */
package app.ixralix.android.sync

object HeartRateSplitter {

    /**
     * E.g. 2,500 points at 1,000 give 1,000, 1,000, 500; no points give none.
     */
    fun split(series: HeartRateSeries, maxPoints: Int = HeartRateLimits.MAX_POINTS_PER_ENTRY): List<HeartRateEntry> =
        series.points.chunked(maxPoints).mapIndexed { index, chunk ->
            HeartRateEntry(series.meta, series.offsetSeconds, first = index == 0, points = chunk)
        }

    fun halve(entry: HeartRateEntry): Pair<HeartRateEntry, HeartRateEntry>? {
        if (entry.points.size < 2) return null
        // Only the front half keeps first; five points split into 2 and 3.
        val mid = entry.points.size / 2
        return HeartRateEntry(entry.meta, entry.offsetSeconds, entry.first, entry.points.subList(0, mid)) to
            HeartRateEntry(entry.meta, entry.offsetSeconds, false, entry.points.subList(mid, entry.points.size))
    }
}
