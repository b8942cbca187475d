package app.ixralix.android.sync

import java.time.Instant
import kotlin.math.roundToLong

/**
 * Platform-free Health Connect record mapping and canonicalization.
 */
object RecordMapping {

    private const val MAX_ID = 128
    private const val MAX_ORIGIN = 200
    private const val MAX_DEVICE = 120
    private const val MAX_TITLE = 120

    /** Upper bounds for distance (meters) and active energy (kilocalories).
     *  A value outside them is rejected rather than clamped. */
    internal const val MAX_DISTANCE_METERS: Long = 1_000_000L
    internal const val MAX_ACTIVE_KILOCALORIES: Double = 100_000.0

    /** Provenance of one record, or null when the id or origin is blank or
     *  over its cap. Oversized values are rejected here, never truncated.
     *  Manufacturer and model are trimmed and joined into the device name. */
    fun meta(id: String?, origin: String?, manufacturer: String?, model: String?,
             method: Int?): EntryMeta? {
        // Either check failing drops the whole record, since the id and origin are what key it.
        if (id.isNullOrBlank() || id.length > MAX_ID) return null
        if (origin.isNullOrBlank() || origin.length > MAX_ORIGIN) return null
        // Blank parts are dropped before joining, so a blank manufacturer with model "X1" gives
        // "X1", and two blanks give no device.
        val device = listOfNotNull(
            manufacturer?.trim()?.takeIf { it.isNotEmpty() },
            model?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(" ").take(MAX_DEVICE).takeIf { it.isNotEmpty() }
        // 0 unknown, 1 autoRecorded, 2 automaticallyDetermined, 3 manual — out of
        // range is dropped rather than the record rejected.
        return EntryMeta(
            id = id,
            origin = origin,
            device = device,
            method = method?.takeIf { it in 0..3 },
        )
    }

    /** Kilograms, rounded to three decimal places. `offsetSeconds` is `null`
     *  when the record declared none. */
    fun weight(meta: EntryMeta?, time: Instant, offsetSeconds: Int?, kilograms: Double): SyncEntry? {
        if (meta == null || !kilograms.isFinite()) return null
        // The finiteness check comes first because roundToLong throws on NaN. For example,
        // 72.34567 kg becomes 72346, then 72.346.
        return WeightEntry(meta, time, offsetSeconds, (kilograms * 1_000.0).roundToLong() / 1_000.0)
    }

    /** Meters → centimeters, rounded to one decimal place. */
    fun height(meta: EntryMeta?, time: Instant, offsetSeconds: Int?, meters: Double): SyncEntry? {
        if (meta == null || !meters.isFinite()) return null
        // For example, 1.7654 m becomes 1765.4 and rounds to 1765, which gives 176.5 cm.
        val cm = (meters * 100.0 * 10.0).roundToLong() / 10.0
        return HeightEntry(meta, time, offsetSeconds, cm)
    }

    /** Percent, rounded to two places. */
    fun oxygen(meta: EntryMeta?, time: Instant, offsetSeconds: Int?, percent: Double): SyncEntry? {
        if (meta == null || !percent.isFinite()) return null
        // For example, 97.456 becomes 9745.6 and rounds to 9746, which gives 97.46.
        val pct = (percent * 100.0).roundToLong() / 100.0
        return OxygenEntry(meta, time, offsetSeconds, pct)
    }

    /** A systolic/diastolic pair, each rounded to one decimal place. A
     *  non-finite component omits the whole measurement. Position and location
     *  are written through only in range, otherwise as null. */
    fun bloodPressure(
        meta: EntryMeta?, time: Instant, offsetSeconds: Int?,
        systolicMmHg: Double, diastolicMmHg: Double,
        bodyPosition: Int?, location: Int?,
    ): SyncEntry? {
        if (meta == null) return null           // un-keyable provenance is skipped wholesale
        if (!systolicMmHg.isFinite() || !diastolicMmHg.isFinite()) return null
        return BloodPressureEntry(
            meta,
            time,
            offsetSeconds,
            (systolicMmHg * 10.0).roundToLong() / 10.0,
            (diastolicMmHg * 10.0).roundToLong() / 10.0,
            bodyPosition?.takeIf { it in 0 until 5 },
            location?.takeIf { it in 0 until 5 },
        )
    }

    /** Only known sleep stages survive; a stage whose end is not after its start
     *  is dropped. A session that keeps no stage is still returned. A session
     *  without provenance, or whose end is not after its start, is skipped. */
    fun sleep(
        meta: EntryMeta?, start: Instant, end: Instant,
        startOffsetSeconds: Int?, endOffsetSeconds: Int?,
        stages: List<SleepStageEntry>,
        title: String?,
    ): SyncEntry? {
        if (meta == null || !end.isAfter(start)) return null
        // Stage codes outside 0..7 are treated as unknown and dropped with the stage.
        val kept = stages.filter { it.code in 0..7 && it.endEpochSeconds > it.startEpochSeconds }
        return SleepEntry(
            meta = meta,
            start = start,
            end = end,
            startOffsetSeconds = startOffsetSeconds,
            endOffsetSeconds = endOffsetSeconds,
            stages = kept,
            // Trimmed and capped at MAX_TITLE; an empty title is no title.
            title = title?.trim()?.take(MAX_TITLE)?.takeIf { it.isNotEmpty() },
        )
    }

    /** Meters to integer meters, or null when non-finite or outside
     *  `[0, MAX_DISTANCE_METERS]`. */
    fun distanceMeters(meters: Double): Long? {
        if (!meters.isFinite()) return null
        // The half-meter slack admits values that round down to the cap, so 1_000_000.4 is kept as
        // 1_000_000. The check after rounding still rejects 1_000_000.5, which rounds up to
        // 1_000_001.
        if (meters < 0.0 || meters > MAX_DISTANCE_METERS + 0.5) return null
        val rounded = meters.roundToLong()
        return if (rounded > MAX_DISTANCE_METERS) null else rounded
    }

    /** Kilocalories rounded to one decimal place, or null when non-finite or
     *  outside `[0, MAX_ACTIVE_KILOCALORIES]`. */
    fun activeKilocalories(kilocalories: Double): Double? {
        if (!kilocalories.isFinite()) return null
        // The 0.05 slack admits values that round down to the cap, so 100_000.04 is kept as
        // 100_000.0. Anything that rounds above the cap is rejected below.
        if (kilocalories < 0.0 || kilocalories > MAX_ACTIVE_KILOCALORIES + 0.05) return null
        val rounded = (kilocalories * 10.0).roundToLong() / 10.0
        return if (rounded <= MAX_ACTIVE_KILOCALORIES) rounded else null
    }

    /** Heart-rate samples inside `[fromEpochSeconds, toEpochSeconds]`, sorted
     *  by time with one sample per second, or null when none remain. */
    fun heartRate(meta: EntryMeta?, offsetSeconds: Int?, samples: List<HeartRatePoint>,
                  fromEpochSeconds: Long, toEpochSeconds: Long): HeartRateSeries? {
        if (meta == null) return null                 // un-keyable provenance is skipped wholesale
        // Both bounds are inclusive. sortedBy is stable, so among samples in one second "later"
        // means later in the input list.
        val points = samples
            .filter { it.epochSeconds in fromEpochSeconds..toEpochSeconds }
            .sortedBy { it.epochSeconds }
            .fold(mutableListOf<HeartRatePoint>()) { kept, sample ->
                // Later wins within the same second.
                if (kept.lastOrNull()?.epochSeconds == sample.epochSeconds) kept[kept.lastIndex] = sample
                else kept.add(sample)
                kept
            }
        if (points.isEmpty()) return null
        return HeartRateSeries(meta, offsetSeconds, points)
    }
}
