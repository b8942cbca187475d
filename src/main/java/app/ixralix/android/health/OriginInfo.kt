package app.ixralix.android.health

/** A Health Connect data origin resolved to a human-readable app label. */
data class OriginInfo(val id: String, val label: String?)
