/*
 * One chunk of a heart-rate series; first marks the series' opening chunk.
 */
package app.ixralix.android.sync

data class HeartRateEntry(
    override val meta: EntryMeta,
    val offsetSeconds: Int?,
    val first: Boolean,
    val points: List<HeartRatePoint>,
) : SyncEntry {
    override val type = HealthType.HEART_RATE
}
