package app.ixralix.android.sync

/** Parametri periodičnog sync-a. */
data class PeriodicSpec(
    val periodMinutes: Long,
    val flexMinutes: Long,
    val initialDelayMinutes: Long,
    val backoffMinutes: Long,
    val networkRequired: Boolean,
)
