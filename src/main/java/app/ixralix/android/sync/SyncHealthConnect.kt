/*
 * Adapts Health Connect to the sync's HealthReadPort, turning platform records into the sync's own
 * day values, entries, heart-rate series and change pages. Daily totals for steps, distance and
 * active calories come from a one-day aggregate over local time. Each day's origin packages are
 * then merged with those taken from a separate paged read of the individual records. Point and
 * session types are read page by page and converted through toEntry. Change tracking pairs
 * changesToken with readChanges, and readChanges reuses the same per-type conversion as the full
 * reads. Every read follows the same pattern: it follows the page token until it runs out or a
 * per-read page cap is hit, and it reports whether it finished.
 */
package app.ixralix.android.sync

import android.content.Context
import android.content.pm.PackageManager

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import app.ixralix.android.health.Availability
import app.ixralix.android.health.OriginsByDay
import app.ixralix.android.health.RecordSpan

import java.time.Duration
import java.time.LocalDate
import java.time.Period

import kotlin.reflect.KClass

/**
 * Health-Connect-Adapter des Hintergrund-Sync-Ports.
 */
class SyncHealthConnect(private val context: Context) : HealthReadPort {

    /**
     * Created on first use, so availability() can be checked without building a client;
     * getOrCreate throws when the SDK is not available.
     */
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * Reads the static SDK status, so it works before any client exists. Every status other than
     * available or provider-update-required, including unknown future codes, becomes UNAVAILABLE.
     */
    override fun availability(): Availability = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.UPDATE_REQUIRED
        else -> Availability.UNAVAILABLE
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override suspend fun grantedPermissions(): Set<String> =
        client.permissionController.getGrantedPermissions()

    // Status des Features "Lesen im Hintergrund".
    override fun backgroundFeatureAvailable(): Boolean = try {
        // Asks only about reading in the background; the permission itself is checked separately
        // through grantedPermissions.
        client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (e: Exception) {
        // Any failure while querying the feature status is reported as unavailable rather than
        // passed to the sync.
        false
    }

    /**
     * Daily step counts over the window's local days, with each day's origin packages attached.
     */
    override suspend fun readSteps(window: SyncWindow): List<StepsDayValue> =
        dayBuckets(StepsRecord.COUNT_TOTAL, StepsRecord::class, window) {
            RecordSpan(it.startTime, it.endTime, it.metadata.dataOrigin.packageName)
        }.map { StepsDayValue(it.date, it.value, it.origins) }

    /**
     * Converts the aggregate's units to plain numbers, metres for distance and kilocalories for
     * active calories. Any other type throws, including STEPS, which goes through readSteps.
     */
    override suspend fun readDayTotals(type: HealthType, window: SyncWindow): List<DayTotal> =
        when (type) {
            HealthType.DISTANCE -> dayBuckets(
                DistanceRecord.DISTANCE_TOTAL, DistanceRecord::class, window
            ) { RecordSpan(it.startTime, it.endTime, it.metadata.dataOrigin.packageName) }
                .map { DayTotal(it.date, it.value.inMeters, it.origins) }

            HealthType.ACTIVE_CALORIES -> dayBuckets(
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, ActiveCaloriesBurnedRecord::class, window
            ) { RecordSpan(it.startTime, it.endTime, it.metadata.dataOrigin.packageName) }
                .map { DayTotal(it.date, it.value.inKilocalories, it.origins) }

            else -> throw IllegalArgumentException("Kein Tageswert-Typ")
        }

    // Tagessummen je Tag, ergänzt um die Ursprungspakete der einzelnen Records.
    private suspend fun <T : Any, R : Record> dayBuckets(
        metric: AggregateMetric<T>,
        recordType: KClass<R>,
        window: SyncWindow,
        span: (R) -> RecordSpan,
    ): List<DayBucket<T>> {
        // Uses the window's local date-times with a one-day Period slicer, so the buckets follow
        // local calendar days rather than fixed 24-hour UTC slices.
        val response = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(metric),
                timeRangeFilter = TimeRangeFilter.between(window.fromLocal, window.toLocal),
                timeRangeSlicer = Period.ofDays(1),
            )
        )
        // Runs after the aggregate and reads the same local range record by record, because
        // per-day origins are derived from the individual records' spans.
        val originsByDay = originsFromRecords(recordType, window, span)
        // A slice whose result lacks the metric has no data and is dropped, so the list can skip
        // days.
        return response.mapNotNull { item ->
            val value = item.result[metric] ?: return@mapNotNull null
            // The bucket's local start date-time keys both the output date and the lookup into
            // originsByDay.
            val date = item.startTime.toLocalDate()
            // Origins are a union: aggregate origins {a} plus record origins {b} for that date
            // give {a, b}, and a date with no record spans adds nothing.
            DayBucket(
                date,
                value,
                item.result.dataOrigins.map { it.packageName }.toSet() + (originsByDay[date] ?: emptySet()),
            )
        }
    }

    /**
     * Collects a RecordSpan for every record in the local window and hands them with window.zone
     * to OriginsByDay.compute.
     */
    private suspend fun <R : Record> originsFromRecords(
        recordType: KClass<R>,
        window: SyncWindow,
        span: (R) -> RecordSpan,
    ): Map<LocalDate, Set<String>> {
        val spans = mutableListOf<RecordSpan>()
        var pageToken: String? = null
        // Counts requests so the loop stops at MAX_ORIGIN_PAGES, which is at most 20 × 5,000 =
        // 100,000 records.
        var pages = 0
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = TimeRangeFilter.between(window.fromLocal, window.toLocal),
                    pageSize = ORIGIN_PAGE_SIZE,
                    pageToken = pageToken,
                )
            )
            for (record in response.records) spans += span(record)
            pageToken = response.pageToken
            pages += 1
        } while (!pageToken.isNullOrEmpty() && pages < MAX_ORIGIN_PAGES)
        // If the cap is hit with a token still pending, the partial spans are thrown away and an
        // empty map is returned. Buckets then carry only the aggregate's own dataOrigins.
        if (!pageToken.isNullOrEmpty()) return emptyMap()
        return OriginsByDay.compute(spans, window.zone)
    }

    /**
     * Holds one day's aggregate value in its raw unit type until the callers convert it into
     * StepsDayValue or DayTotal.
     */
    private class DayBucket<T>(val date: LocalDate, val value: T, val origins: Set<String>)

    /**
     * Liest Herzfrequenz-Serien seitenweise und reicht jede nichtleere Seite an [onPage];
     * bricht ab, sobald [onPage] false liefert. Liefert true, wenn alle Seiten gelesen wurden.
     */
    override suspend fun readHeartRate(
        window: SyncWindow,
        onPage: suspend (List<HeartRateSeries>) -> Boolean,
    ): Boolean {
        /**
         * The real window bounds as epoch seconds, taken once outside the loop.
         */
        val from = window.from.epochSecond
        val to = window.to.epochSecond
        var pageToken: String? = null
        var pages = 0
        do {
            // The request reaches 12 hours before window.from so that series that started earlier
            // are fetched. The real window bounds go to RecordMapping separately as fromEpochSeconds
            // and toEpochSeconds.
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateRecord::class,
                    // Vorlauf, damit auch vor dem Fensterbeginn gestartete Records gelesen werden.
                    timeRangeFilter = TimeRangeFilter.between(
                        window.from.minus(HEART_RATE_LOOKBACK), window.to
                    ),
                    pageSize = HEART_RATE_PAGE_SIZE,
                    pageToken = pageToken,
                )
            )
            // Series for which RecordMapping.heartRate returns null are dropped from the page.
            val mapped = response.records.mapNotNull { record ->
                RecordMapping.heartRate(
                    meta = meta(record.metadata),
                    offsetSeconds = record.startZoneOffset?.totalSeconds,
                    samples = record.samples.map { HeartRatePoint(it.time.epochSecond, it.beatsPerMinute) },
                    fromEpochSeconds = from,
                    toEpochSeconds = to,
                )
            }
            // A page that maps to nothing does not call onPage, but paging still goes on. When
            // onPage returns false, the read stops at once and reports false.
            if (mapped.isNotEmpty() && !onPage(mapped)) return false
            pageToken = response.pageToken
            pages += 1
        } while (!pageToken.isNullOrEmpty() && pages < HEART_RATE_MAX_PAGES)
        /**
         * True only when no page is left; reaching the cap of 2,000 pages × 200 records with a
         * token still pending gives false.
         */
        return pageToken.isNullOrEmpty()
    }

    /**
     * The `when` covers every HealthType, so adding a type does not compile until it is handled
     * here. Day-total and heart-rate types are rejected and must use their own readers.
     */
    override suspend fun readEntries(type: HealthType, window: SyncWindow): EntriesRead = when (type) {
        HealthType.DISTANCE, HealthType.ACTIVE_CALORIES, HealthType.STEPS ->
            throw IllegalArgumentException("Tageswerte werden über readSteps/readDayTotals gelesen")
        HealthType.HEART_RATE -> throw IllegalArgumentException("Herzfrequenz wird über readHeartRate gelesen")
        HealthType.WEIGHT -> readAll(WeightRecord::class, window) { toEntry(it) }
        HealthType.HEIGHT -> readAll(HeightRecord::class, window) { toEntry(it) }
        HealthType.OXYGEN_SATURATION -> readAll(OxygenSaturationRecord::class, window) { toEntry(it) }
        HealthType.BLOOD_PRESSURE -> readAll(BloodPressureRecord::class, window) { toEntry(it) }
        HealthType.SLEEP -> readAll(SleepSessionRecord::class, window) { toEntry(it) }
    }

    /** Der Eintrag eines Records nach seiner Record-Klasse; null für nicht abgebildete Klassen. */
    private fun toEntry(record: Record): SyncEntry? = when (record) {
        is WeightRecord ->
            RecordMapping.weight(meta(record.metadata), record.time, record.zoneOffset?.totalSeconds, record.weight.inKilograms)

        is HeightRecord ->
            RecordMapping.height(meta(record.metadata), record.time, record.zoneOffset?.totalSeconds, record.height.inMeters)

        is OxygenSaturationRecord ->
            RecordMapping.oxygen(meta(record.metadata), record.time, record.zoneOffset?.totalSeconds, record.percentage.value)

        is BloodPressureRecord -> RecordMapping.bloodPressure(
            meta(record.metadata), record.time, record.zoneOffset?.totalSeconds,
            record.systolic.inMillimetersOfMercury, record.diastolic.inMillimetersOfMercury,
            record.bodyPosition, record.measurementLocation,
        )

        is SleepSessionRecord -> RecordMapping.sleep(
            meta(record.metadata), record.startTime, record.endTime,
            startOffsetSeconds = record.startZoneOffset?.totalSeconds,
            endOffsetSeconds = record.endZoneOffset?.totalSeconds,
            stages = record.stages.map { SleepStageEntry(it.startTime.epochSecond, it.endTime.epochSecond, it.stage) },
            title = record.title,
        )

        else -> null
    }

    /**
     * Maps each HealthType to the record class used to request its change token. Because the
     * `when` is exhaustive, every type, including the day totals, has a class.
     */
    private fun recordClass(type: HealthType): KClass<out Record> =
        when (type) {
            HealthType.DISTANCE -> DistanceRecord::class
            HealthType.ACTIVE_CALORIES -> ActiveCaloriesBurnedRecord::class
            HealthType.STEPS -> StepsRecord::class
            HealthType.HEART_RATE -> HeartRateRecord::class
            HealthType.WEIGHT -> WeightRecord::class
            HealthType.HEIGHT -> HeightRecord::class
            HealthType.OXYGEN_SATURATION -> OxygenSaturationRecord::class
            HealthType.BLOOD_PRESSURE -> BloodPressureRecord::class
            HealthType.SLEEP -> SleepSessionRecord::class
        }

    /**
     * Holt ein Änderungs-Token für die Record-Klasse von [type].
     */
    override suspend fun changesToken(type: HealthType): String =
        client.getChangesToken(ChangesTokenRequest(recordTypes = setOf(recordClass(type))))

    /**
     * Reads one page of changes for the token; the caller keeps asking with nextChangesToken while
     * hasMore is true.
     */
    override suspend fun readChanges(type: HealthType, token: String, window: SyncWindow): ChangesRead {
        val page = client.getChanges(token)
        // An expired token is checked first and ends the call, so none of that page's changes are
        // used.
        if (page.changesTokenExpired) return ChangesRead.TokenExpired
        // Tagessummen: jede Änderung wird nur pauschal als Touched gemeldet.
        val changes = if (type.isDayTotal()) {
            // For day-total types, a page with any number of changes, say 30, yields a single
            // Touched. This tells the caller that the day sums must be read again.
            if (page.changes.isEmpty()) emptyList() else listOf(RecordChange.Touched)
        } else page.changes.mapNotNull { change ->
            when (change) {
                is DeletionChange -> RecordChange.Deleted(change.recordId)
                is UpsertionChange -> change.record.upserted(type, window)
                else -> null
            }
        }
        // Returns the next token and hasMore even for day totals, so the caller can move past
        // changes that were collapsed into Touched.
        return ChangesRead.Page(changes, page.nextChangesToken, page.hasMore)
    }

    /**
     * Converts an upserted record into a RecordChange, or null if it has the wrong class or cannot
     * be mapped; readChanges drops those nulls.
     */
    private fun Record.upserted(
        type: HealthType,
        window: SyncWindow,
    ): RecordChange? {
        // Heart rate cannot go through toEntry, which has no HeartRateRecord branch, so it is
        // mapped here into a series.
        if (type == HealthType.HEART_RATE) {
            val record = this as? HeartRateRecord ?: return null
            val meta = meta(record.metadata) ?: return null
            // Only window.from bounds the samples; Long.MAX_VALUE sets no upper limit, whereas
            // readHeartRate passes window.to.
            val series = RecordMapping.heartRate(
                meta = meta,
                offsetSeconds = record.startZoneOffset?.totalSeconds,
                samples = record.samples.map { HeartRatePoint(it.time.epochSecond, it.beatsPerMinute) },
                fromEpochSeconds = window.from.epochSecond,
                toEpochSeconds = Long.MAX_VALUE,
            )
            // The change is keyed by the metadata id, so a later upsert of the same record can be
            // matched to it.
            return RecordChange.UpsertedHeartRate(meta.id, series)
        }
        return toEntry(this)?.let { RecordChange.Upserted(it) }
    }

    /**
     * The result can be null, which makes upserted drop the record; fields of a missing device are
     * passed on as null.
     */
    private fun meta(metadata: Metadata) = RecordMapping.meta(
        id = metadata.id,
        origin = metadata.dataOrigin.packageName,
        manufacturer = metadata.device?.manufacturer,
        model = metadata.device?.model,
        method = metadata.recordingMethod,
    )

    /**
     * Reads all records of one class between the window's instants, not its local date-times, and
     * keeps what map returns as non-null.
     */
    private suspend fun <T : Record> readAll(
        type: KClass<T>,
        window: SyncWindow,
        map: (T) -> SyncEntry?,
    ): EntriesRead {
        val entries = mutableListOf<SyncEntry>()
        var pageToken: String? = null
        var pages = 0
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.between(window.from, window.to),
                    pageSize = PAGE_SIZE,
                    pageToken = pageToken,
                )
            )
            // Records that map to null are skipped without ending the read.
            for (record in response.records) map(record)?.let(entries::add)
            pageToken = response.pageToken
            pages += 1
        } while (!pageToken.isNullOrEmpty() && pages < MAX_PAGES)
        // Hit the guard with a page still pending: treat as incomplete.
        return EntriesRead(entries, pageToken.isNullOrEmpty())
    }

    /**
     * Page sizes and page caps bound each paged read; the lookback sets how far the heart-rate
     * request reaches back.
     */
    private companion object {
        /**
         * Records per request in readAll.
         */
        const val PAGE_SIZE = 1000

        /**
         * With PAGE_SIZE this caps readAll at 100 × 1,000 = 100,000 records before it reports an
         * incomplete read.
         */
        const val MAX_PAGES = 100

        /**
         * Heart-rate pages are smaller because each record carries a list of samples; the cap
         * allows up to 400,000 records.
         */
        const val HEART_RATE_MAX_PAGES = 2000
        const val HEART_RATE_PAGE_SIZE = 200

        // Vorlauf vor dem Fensterbeginn beim Lesen der Herzfrequenz.
        val HEART_RATE_LOOKBACK: Duration = Duration.ofHours(12)

        // Seitengröße und Seitenhöchstzahl beim Sammeln der Ursprungspakete.
        const val ORIGIN_PAGE_SIZE = 5_000

        /**
         * Beyond 20 pages the origin lookup returns no record-based origins at all.
         */
        const val MAX_ORIGIN_PAGES = 20
    }
}
