/*
 * Carries one date's numeric value with its zone, origin kind and origins.
 */
package app.ixralix.android.sync

import java.time.LocalDate

data class DayPayload(
    val date: LocalDate,
    val value: Number,
    val zone: String,
    val originKind: String,
    val origins: List<String>,
)
