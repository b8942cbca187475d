/*
 * Calls HealthConnectGateway directly against records and grants held in HealthConnectStandIn. It
 * checks the per-day step buckets, with totals and origin sets, that aggregateStepsPerDay builds
 * for a local-time range. It also checks availability, the grant round trip and origin labels.
 */
package app.ixralix.android.health

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.healthconnect.HealthConnectStandIn
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HealthConnectGatewayTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val day = LocalDate.of(2024, 6, 10)

  /**
   * Start and end are placed in the system zone, and each record is marked as automatically
   * recorded with the given origin.
   */
  private fun steps(from: LocalDateTime, to: LocalDateTime, count: Long, origin: String): StepsRecord {
    val zone = ZoneId.systemDefault()
    val start = from.atZone(zone)
    val end = to.atZone(zone)
    return StepsRecord(start.toInstant(), start.offset, end.toInstant(), end.offset, count,
      Metadata(recordingMethod = Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, dataOrigin = DataOrigin(origin)))
  }

  @Test
  fun stepsPerDayWithTotalsAndOrigins() = runBlocking {
    HealthConnectStandIn.insert(context, listOf(
      steps(day.atTime(8, 0), day.atTime(9, 0), 1000, "com.watch"),
      steps(day.atTime(12, 0), day.atTime(12, 30), 400, "com.phone"),
      // Across midnight: half of it, and its origin, belong to each day.
      steps(day.atTime(23, 0), day.plusDays(1).atTime(1, 0), 600, "com.phone"),
    ))
    // Three days from the fixed day's start give exactly three buckets, so the end of the range is
    // not a day of its own.
    val buckets = HealthConnectGateway(context).aggregateStepsPerDay(day.atStartOfDay(), day.plusDays(3).atStartOfDay())
    assertEquals(listOf(
      DayBucket(day, 1700, setOf("com.watch", "com.phone")),
      DayBucket(day.plusDays(1), 300, setOf("com.phone")),
      DayBucket(day.plusDays(2), null, emptySet()),
    ), buckets)
  }

  @Test
  fun availabilityPermissionsAndLabels() = runBlocking {
    val gateway = HealthConnectGateway(context)
    assertEquals(Availability.AVAILABLE, gateway.availability())
    HealthConnectStandIn.grant(context, gateway.requiredPermissions)
    // After granting, grantedPermissions returns exactly the required set.
    assertEquals(gateway.requiredPermissions, gateway.grantedPermissions())
    // A package that is not installed has no label, so the result is null.
    assertNull(gateway.originLabel("com.not.installed"))
  }

  @Test
  fun unavailableForOneRun() {
    HealthConnectStandIn.unavailable = true
    assertEquals(Availability.UNAVAILABLE, HealthConnectGateway(context).availability())
  }
}
