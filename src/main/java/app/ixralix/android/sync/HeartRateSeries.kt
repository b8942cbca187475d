package app.ixralix.android.sync

/** Ungrouped heart-rate points (spread over the entries by [HeartRateBatcher]). */
data class HeartRateSeries(
    val meta: EntryMeta,
    val offsetSeconds: Int?,
    val points: List<HeartRatePoint>,
)
