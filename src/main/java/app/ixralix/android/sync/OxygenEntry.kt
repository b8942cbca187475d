/*
 * One blood oxygen reading for sync: an instant, an optional offset in seconds, and a percent.
 */
package app.ixralix.android.sync

import java.time.Instant

/** Blood oxygen saturation. */
data class OxygenEntry(
    override val meta: EntryMeta,
    val time: Instant,
    val offsetSeconds: Int?,
    val percent: Double,
) : SyncEntry {
    override val type: HealthType get() = HealthType.OXYGEN_SATURATION
}
