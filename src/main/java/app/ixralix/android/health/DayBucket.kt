package app.ixralix.android.health

import java.time.LocalDate

/**
 * One calendar day's step total.
 */
data class DayBucket(
    val date: LocalDate,
    /** Total steps for the day, or null. */
    val steps: Long?,
    /** Distinct data origins for the day's steps. */
    val origins: Set<String>,
)
