// A stand-in for Health Connect (the system's health data service), which this machine lacks: Robolectric
// shadows, listed in src/test/resources/robolectric.properties, that register the platform service and answer
// what the app's calls through connect-client 1.1.0 reach, from the records in Store.
package stubs.healthconnect

import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.time.LocalDateTime
import java.time.Period
import java.util.concurrent.Executor
import kotlin.math.roundToLong

/** Registers the "healthconnect" service (null while [HealthConnectStandIn.unavailable]). */
@Implements(className = "android.health.connect.HealthServicesInitializer", minSdk = 34, isInAndroidSdk = false)
class ShadowHealthServicesInitializer {
  companion object {
    @JvmStatic @Implementation
    fun registerServiceWrappers() {
      SystemServiceRegistry.registerContextAwareService(
        "healthconnect", HealthConnectManager::class.java,
        SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { ctx ->
          if (HealthConnectStandIn.unavailable) absent()
          else ReflectionHelpers.callConstructor(
            HealthConnectManager::class.java,
            ClassParameter.from(Context::class.java, ctx),
            ClassParameter.from(IHealthConnectService::class.java, null),
          )
        },
      )
    }

    /** No service, as on a device without Health Connect (Kotlin reads the producer's result as @NonNull). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> absent(): T = null as T
  }
}

/** Extension level 13 on R..V, so the library sees the background-read feature (and bucket origins). */
@Implements(className = "android.os.ext.SdkExtensions", minSdk = 30, isInAndroidSdk = false)
class ShadowSdkExtensions {
  companion object {
    /**
     * Answers the fixed level 13 for SDK 30 to 35 and 0 for any other, whatever the device, unlike
     * the platform, which reports the extension level the device actually has installed.
     */
    @JvmStatic @Implementation
    fun getExtensionVersion(sdk: Int): Int = if (sdk in 30..35) 13 else 0
  }
}

/** The platform service: inserts, paged reads, per-period sums and the change log, all from [Store]. */
@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthConnectManager {
  private fun <T> answer(executor: Executor, receiver: OutcomeReceiver<T, HealthConnectException>, body: (Store) -> T) {
    val result = try { body(Store.current()) } catch (e: IllegalArgumentException) {
      executor.execute { receiver.onError(HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, e.message)) }
      return
    }
    executor.execute { receiver.onResult(result) }
  }

  @Implementation
  fun insertRecords(
    records: List<Record>, executor: Executor, receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
  ) = answer(executor, receiver) { store -> InsertRecordsResponse(records.map(store::put)) }

  /** Sorted by start time; the page token is the next offset times two, plus one when descending. */
  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
  ) = answer(executor, receiver) { store ->
    val filters = request as ReadRecordsRequestUsingFilters<T>
    // Only filter requests are served, since a request by ids fails the cast above, and the
    // request's data-origin filter is ignored, so records of every app come back, unlike the
    // platform.
    val token = filters.pageToken
    val ascending = if (token >= 0) token % 2 == 0L else filters.isAscending
    val offset = if (token >= 0) (token / 2).toInt() else 0
    val matching = store.records.values.filter { request.recordType.isInstance(it) && it.within(filters.timeRangeFilter) }
      .sortedBy { it.instants().first }.let { if (ascending) it else it.reversed() }
    val page = matching.drop(offset).take(filters.pageSize)
    val next = offset + page.size
    @Suppress("UNCHECKED_CAST")
    ReadRecordsResponse(page as List<T>, if (next < matching.size) next * 2L + (if (ascending) 0 else 1) else -1L)
  }

  /** Each slice sums the part of every record that falls in it (by the record's local time). */
  @Implementation
  fun <T> aggregateGroupByPeriod(
    request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
    receiver: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
  ) = answer(executor, receiver) { store ->
    val range = request.timeRangeFilter as LocalTimeRangeFilter
    val last = requireNotNull(range.endTime)
    val slices = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
    var start = requireNotNull(range.startTime)
    while (start < last) {
      val end = minOf(start.plus(period), last)
      val results = HashMap<Int, AggregateResult<*>>()
      for (type in request.aggregationTypes) {
        // Only steps, distance and active-calories totals are known here: any other aggregation
        // type makes getValue throw, which answer does not turn into an error callback. The
        // request's data-origin filter is also ignored, unlike the platform.
        val metric = METRICS.getValue(type.aggregationTypeIdentifier)
        val parts = store.records.values.filter { metric.type.isInstance(it) }
          .map { it to share(it, start, end) }.filter { it.second > 0.0 }
        if (parts.isEmpty()) continue
        results[type.aggregationTypeIdentifier] = AggregateResult(metric.result(parts.sumOf { metric.value(it.first) * it.second }))
          .setDataOrigins(parts.map { it.first.metadata.dataOrigin.packageName }.distinct())
      }
      slices += AggregateRecordsGroupedByPeriodResponse(start, end, results)
      start = end
    }
    slices
  }

  @Implementation
  fun getChangeLogToken(
    request: ChangeLogTokenRequest, executor: Executor, receiver: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>,
  ) = answer(executor, receiver) { store ->
    store.tokens += request.recordTypes.toSet<Class<*>>() to store.log.size
    ChangeLogTokenResponse((store.tokens.size - 1).toString())
  }

  @Implementation
  fun getChangeLogs(
    request: ChangeLogsRequest, executor: Executor, receiver: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>,
  ) = answer(executor, receiver) { store ->
    val (types, from) = request.token.toIntOrNull()?.let { store.tokens.getOrNull(it) }
      ?: throw IllegalArgumentException("unknown change token ${request.token}")
    val mine = store.log.withIndex().drop(from).filter { it.value.type in types }
    val page = mine.take(request.pageSize)
    store.tokens += types to (page.lastOrNull()?.index?.plus(1) ?: store.log.size)
    // Each deletion is stamped with the time of this read, not with the time the record was
    // deleted as on the platform.
    ChangeLogsResponse(
      RecordsParcel(page.mapNotNull { it.value.record?.toRecordInternal() }),
      page.filter { it.value.record == null }.map { ChangeLogsResponse.DeletedLog(it.value.id, System.currentTimeMillis()) },
      (store.tokens.size - 1).toString(),
      mine.size > page.size,
    )
  }

  private class Metric(val type: Class<out Record>, val value: (Record) -> Double, val result: (Double) -> Any)

  companion object {
    private val METRICS = mapOf(
      StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to
        Metric(StepsRecord::class.java, { (it as StepsRecord).count.toDouble() }, { it.roundToLong() }),
      DistanceRecord.DISTANCE_TOTAL.aggregationTypeIdentifier to
        Metric(DistanceRecord::class.java, { (it as DistanceRecord).distance.inMeters }, { Length.fromMeters(it) }),
      ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.aggregationTypeIdentifier to
        Metric(ActiveCaloriesBurnedRecord::class.java, { (it as ActiveCaloriesBurnedRecord).energy.inCalories }, { Energy.fromCalories(it) }),
    )

    /** The share of a record's local-time span inside [start, end); a point counts whole when inside. */
    private fun share(record: Record, start: LocalDateTime, end: LocalDateTime): Double {
      val (from, to) = record.localTimes()
      if (from == to) return if (from >= start && from < end) 1.0 else 0.0
      val inside = Duration.between(maxOf(from, start), minOf(to, end))
      return if (inside.isNegative) 0.0 else inside.toNanos().toDouble() / Duration.between(from, to).toNanos()
    }

    /** Overlap with a half-open filter; a point record is in when from <= time < to. */
    private fun Record.within(filter: TimeRangeFilter?): Boolean = when (filter) {
      is TimeInstantRangeFilter -> instants().let { overlaps(it.first, it.second, filter.startTime, filter.endTime) }
      is LocalTimeRangeFilter -> localTimes().let { overlaps(it.first, it.second, filter.startTime, filter.endTime) }
      else -> true
    }

    private fun <C : Comparable<C>> overlaps(start: C, end: C, from: C?, to: C?) =
      (to == null || start < to) && (from == null || end > from || start >= from)
  }
}
