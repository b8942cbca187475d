package app.ixralix.android.health

import java.time.LocalDate

/** One row on the Steps screen. */
data class StepsDay(
  val date: LocalDate,
  val steps: Long?,
  val origins: List<OriginInfo>,
  val isToday: Boolean,
)
