package app.ixralix.android.health

import java.time.LocalDate
import java.time.ZoneId

/**
 * Buckets raw step records into per-day origin sets, attributing a step record
 * to *every* local day its time interval touches.
 */
object OriginsByDay {
  /**
   * Returns a map from local calendar day in [zone] to the set of package
   * names whose records overlap it.
   */
  fun compute(spans: List<RecordSpan>, zone: ZoneId): Map<LocalDate, Set<String>> {
    val result = mutableMapOf<LocalDate, MutableSet<String>>()
    for (span in spans) {
      // An empty or reversed span counts only for its start day.
      val startDay = span.start.atZone(zone).toLocalDate()
      // Health Connect interval records are half-open [start, end); subtract
      // 1ns so a record ending exactly at midnight doesn't wrongly claim the
      // next day.
      val endInstant = if (span.end.isAfter(span.start)) span.end.minusNanos(1) else span.start
      val endDay = endInstant.atZone(zone).toLocalDate()
      var day = startDay
      // Inclusive of endDay, so a record from 23:30 to 00:30 counts for both days, while one
      // ending exactly at 00:00 counts only for the first.
      while (!day.isAfter(endDay)) {
        result.getOrPut(day) { mutableSetOf() }.add(span.packageName)
        day = day.plusDays(1)
      }
    }
    return result
  }
}
