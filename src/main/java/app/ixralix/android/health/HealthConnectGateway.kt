package app.ixralix.android.health

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId

/**
 * Thin [HealthConnectPort] implementation backed by the Jetpack Health Connect
 * SDK.
 */
class HealthConnectGateway(private val context: Context) : HealthConnectPort {

  /**
   * Created on first use, so building the gateway never touches the SDK; availability() uses
   * getSdkStatus, which needs no client.
   */
  private val client by lazy { HealthConnectClient.getOrCreate(context) }

  override val requiredPermissions: Set<String> = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
  )

  override fun availability(): Availability {
    return when (HealthConnectClient.getSdkStatus(context)) {
      // Every other status, including plain unavailability, maps to UNAVAILABLE.
      HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
      HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
        Availability.UPDATE_REQUIRED
      else -> Availability.UNAVAILABLE
    }
  }

  @Throws(PackageManager.NameNotFoundException::class)
  override suspend fun grantedPermissions(): Set<String> =
    client.permissionController.getGrantedPermissions()

  override suspend fun aggregateStepsPerDay(
    start: LocalDateTime,
    end: LocalDateTime,
  ): List<DayBucket> {
    val response = client.aggregateGroupByPeriod(
      AggregateGroupByPeriodRequest(
        metrics = setOf(StepsRecord.COUNT_TOTAL),
        timeRangeFilter = TimeRangeFilter.between(start, end),
        timeRangeSlicer = Period.ofDays(1),
      ),
    )
    // The aggregate's data origins are merged with the origins attributed
    // from the raw records of each day.
    val recordOrigins = originsFromRecords(start, end)
    // A slice with no steps yields a null count. Dates key on the slice start, matching the
    // LocalDate keys of recordOrigins.
    return response.map { slice ->
      DayBucket(
        date = slice.startTime.toLocalDate(),
        steps = slice.result[StepsRecord.COUNT_TOTAL],
        origins = slice.result.dataOrigins.map { it.packageName }.toSet() +
          recordOrigins[slice.startTime.toLocalDate()].orEmpty(),
      )
    }
  }

  /**
   * Pages through StepsRecords over the whole range and attributes each one's
   * data origin to every local day its interval touches (see [OriginsByDay]).
   * Returns an empty map when the records don't fit in [MAX_PAGES] pages.
   */
  private suspend fun originsFromRecords(
    start: LocalDateTime,
    end: LocalDateTime,
  ): Map<LocalDate, Set<String>> {
    val spans = mutableListOf<RecordSpan>()
    var pageToken: String? = null
    var pages = 0
    do {
      val page = client.readRecords(
        ReadRecordsRequest(
          StepsRecord::class,
          TimeRangeFilter.between(start, end),
          pageSize = PAGE_SIZE,
          pageToken = pageToken,
        ),
      )
      for (rec in page.records) {
        spans += RecordSpan(rec.startTime, rec.endTime, rec.metadata.dataOrigin.packageName)
      }
      pageToken = page.pageToken
      pages++
    } while (pageToken != null && pages < MAX_PAGES)
    // A token still left means more than 20 × 5000 = 100,000 records; partial origins are dropped
    // so every day falls back to the aggregate's origins alone.
    if (pageToken != null) return emptyMap()
    // Uses the device zone, the same local time the LocalDateTime bounds and daily slices are read
    // in, so both maps share day keys.
    return OriginsByDay.compute(spans, ZoneId.systemDefault())
  }

  /**
   * Maps a Health Connect data-origin package name to a human label using the
   * device's installed-apps list, or null when the package isn't found.
   */
  override fun originLabel(packageName: String): String? = try {
    val pm = context.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
  } catch (e: PackageManager.NameNotFoundException) {
    // The package isn't installed or isn't visible to this app.
    null
  }

  companion object {
    private const val MAX_PAGES = 20
    private const val PAGE_SIZE = 5000
  }
}
