package app.ixralix.android.sync

import java.time.Instant

data class WeightEntry(
    override val meta: EntryMeta,
    val time: Instant,
    val offsetSeconds: Int?,
    val kg: Double,
) : SyncEntry {
    override val type = HealthType.WEIGHT
}
