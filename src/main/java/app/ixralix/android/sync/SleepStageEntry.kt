/*
 * A sleep stage span in epoch seconds with an integer stage code.
 */
package app.ixralix.android.sync

data class SleepStageEntry(
  val startEpochSeconds: Long,
  val endEpochSeconds: Long,
  val code: Int,
)
