package app.ixralix.android.sync

import java.time.LocalDate

/**
 * Steps for one device day, with the origins that contributed to them.
 */
data class StepsDayValue(
  val date: LocalDate,
  val steps: Long,
  val origins: Set<String>,
)
