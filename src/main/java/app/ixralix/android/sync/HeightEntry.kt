/*
 * A height reading for sync, in centimetres at one instant.
 */
package app.ixralix.android.sync

import java.time.Instant

data class HeightEntry(
    override val meta: EntryMeta,
    val time: Instant,
    val offsetSeconds: Int?,
    val cm: Double,
) : SyncEntry {
    override val type = HealthType.HEIGHT
}
