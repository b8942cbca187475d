/*
 * A single heart-rate reading, stamped in epoch seconds, in bpm.
 */
package app.ixralix.android.sync

data class HeartRatePoint(val epochSeconds: Long, val bpm: Long)
