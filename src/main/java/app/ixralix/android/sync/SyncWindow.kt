package app.ixralix.android.sync

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The record-query window: up to [MAX_DAYS] local calendar days in [zone], from the start of the
 * first day up to now.
 */
data class SyncWindow(
    val zone: ZoneId,
    /** First local calendar day in the window (inclusive). */
    val fromDate: LocalDate,
    /** Last local calendar day in the window (inclusive). */
    val toDate: LocalDate,
    val from: Instant,
    val to: Instant,
) {
    val fromLocal: LocalDateTime get() = LocalDateTime.ofInstant(from, zone)
    val toLocal: LocalDateTime get() = LocalDateTime.ofInstant(to, zone)

    companion object {
        /** Max local days the record queries span. */
        const val MAX_DAYS = 29

        fun forNow(now: Instant, zone: ZoneId, days: Int): SyncWindow {
            // Clamped to 1..MAX_DAYS: 0 gives a one-day window, 40 gives 29.
            val d = days.coerceIn(1, MAX_DAYS)
            val toDate = now.atZone(zone).toLocalDate()
            // Both ends are inclusive, so 7 days starts six days before today.
            val fromDate = toDate.minusDays((d - 1).toLong())
            // Zone rules apply, so a midnight lost to a DST gap gives the first valid time.
            val from = fromDate.atStartOfDay(zone).toInstant()
            // Truncate the end to whole milliseconds.
            val to = now.truncatedTo(ChronoUnit.MILLIS)
            return SyncWindow(zone, fromDate, toDate, from, to)
        }
    }
}
