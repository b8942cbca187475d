package app.ixralix.android.sync

import java.time.LocalDate

// One day's total value and the origins it was collected from.
data class DayTotal(val date: LocalDate, val value: Double, val origins: Set<String>)
