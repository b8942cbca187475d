package app.ixralix.android.sync

/** The parameters of the periodic sync. */
data class PeriodicSpec(
    val periodMinutes: Long,
    val flexMinutes: Long,
    val initialDelayMinutes: Long,
    val backoffMinutes: Long,
    val networkRequired: Boolean,
)
