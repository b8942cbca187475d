/*
 * One sleep session entry with bounds, optional offset seconds, stages and title.
 */
package app.ixralix.android.sync

import java.time.Instant

data class SleepEntry(
  override val meta: EntryMeta,
  val start: Instant,
  val end: Instant,
  val startOffsetSeconds: Int?,
  val endOffsetSeconds: Int?,
  val stages: List<SleepStageEntry>,
  val title: String?,
) : SyncEntry {
  /**
   * The type is fixed to SLEEP and is not stored.
   */
  override val type: HealthType
    get() = HealthType.SLEEP
}
