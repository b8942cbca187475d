/*
 * One step record's interval and origin package, bucketed into days by OriginsByDay.compute.
 */
package app.ixralix.android.health

import java.time.Instant

/**
 * The end is exclusive, and an end not after the start counts only the start's day.
 */
data class RecordSpan(val start: Instant, val end: Instant, val packageName: String)
