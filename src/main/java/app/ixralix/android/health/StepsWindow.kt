package app.ixralix.android.health

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Das lokale Rückschau-Fenster: [DAYS] Kalendertage einschließlich des laufenden Tages,
 * vom Beginn des ältesten Tages bis `now`.
 */
data class StepsWindow(
    /** Ältester in die Karte einbezogener Tag (= `today` - [DAYS] + 1). */
    val startDate: LocalDate,
    /** Lokaler Beginn des ältesten Tages (`startDate` um Mitternacht). */
    val start: LocalDateTime,
    /** Lokaler End-Zeitpunkt (= `now`). */
    val end: LocalDateTime,
) {
    companion object {
        /** Anzahl angezeigter Tage inkl. des laufenden. */
        const val DAYS = 7

        /** Leitet das Fenster aus „jetzt" ab. */
        fun forNow(now: LocalDateTime): StepsWindow {
            // Minus DAYS - 1 because today counts. With now on the 10th, startDate is the 4th,
            // covering the 4th to the 10th.
            val startDate = now.toLocalDate().minusDays((DAYS - 1).toLong())
            // end is now, not the end of the day, so today is only partly covered.
            return StepsWindow(
                startDate = startDate,
                start = startDate.atStartOfDay(),
                end = now,
            )
        }
    }
}
