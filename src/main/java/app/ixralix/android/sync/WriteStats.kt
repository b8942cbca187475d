package app.ixralix.android.sync

/** Counts of one write call; null where the server gave none. */
data class WriteStats(
    val accepted: Int?,
    val rejected: Int?,
    val written: Int?,
    val unchanged: Int?,
    val removed: Int?,
)
