/*
 * Exercises SyncHealthConnect against records inserted through HealthConnectStandIn: daily totals,
 * mapped entries, paged heart rate, change tokens and availability. Every timestamp comes from
 * at(), which counts days and local hours from one fixed day in the system zone. The window is
 * built from day 2 at 20:00 with 3 passed to forNow, and the tests expect days 0 and 1 inside it
 * and day −1 outside. Expected offsets use the same zone rules, so the assertions hold whatever
 * the default zone is.
 */
package app.ixralix.android.sync

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import app.ixralix.android.health.Availability
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.healthconnect.HealthConnectStandIn
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SyncHealthConnectTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val zone = ZoneId.systemDefault()
  private val day = LocalDate.of(2024, 6, 10)
  private val window = SyncWindow.forNow(at(2, 20), zone, 3)

  /**
   * Adds whole days to the fixed day, sets the local time and converts in the system zone; for
   * example at(1, 7) is 07:00 local on the day after.
   */
  private fun at(days: Long, hour: Int, minute: Int = 0): Instant = day.plusDays(days).atTime(hour, minute).atZone(zone).toInstant()
  private fun off(t: Instant) = zone.rules.getOffset(t)
  private fun sec(t: Instant) = off(t).totalSeconds
  /**
   * Every record carries the same automatically recorded watch; entryMeta builds the EntryMeta the
   * adapter is expected to derive from it, with manufacturer and model joined by a space.
   */
  private fun meta(origin: String) = Metadata(
    recordingMethod = Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, dataOrigin = DataOrigin(origin),
    device = Device(type = Device.TYPE_WATCH, manufacturer = "Acme", model = "W1"),
  )
  private fun entryMeta(id: String, origin: String) = EntryMeta(id, origin, "Acme W1", 2)
  private fun put(vararg records: androidx.health.connect.client.records.Record) = HealthConnectStandIn.insert(context, records.toList())
  /**
   * A one-hour record from hour to hour + 1; an hour of 23 would ask atTime for hour 24, which it
   * rejects.
   */
  private fun steps(days: Long, hour: Int, count: Long, origin: String) =
    StepsRecord(at(days, hour), off(at(days, hour)), at(days, hour + 1), off(at(days, hour + 1)), count, meta(origin))
  private fun weight(t: Instant, kg: Double) = WeightRecord(t, off(t), Mass.kilograms(kg), meta("com.scale"))
  /**
   * A 30-second series with a single sample at its start.
   */
  private fun heartRate(t: Instant, bpm: Long) =
    HeartRateRecord(t, off(t), t.plusSeconds(30), off(t), listOf(HeartRateRecord.Sample(t, bpm)), meta("com.watch"))

  @Test
  fun dayTotalsPerDayWithOrigins() = runBlocking {
    val d0 = at(0, 8)
    put(steps(0, 8, 1000, "com.watch"), steps(0, 12, 500, "com.phone"), steps(1, 9, 2000, "com.watch"),
      DistanceRecord(d0, off(d0), at(0, 9), off(d0), Length.meters(1500.0), meta("com.watch")),
      ActiveCaloriesBurnedRecord(at(1, 9), off(d0), at(1, 10), off(d0), Energy.kilocalories(250.0), meta("com.phone")))
    val port = SyncHealthConnect(context)
    // Steps sum per local day: day 0 gets 1000 + 500 = 1500 with both origins, day 1 gets 2000
    // from the watch alone.
    assertEquals(listOf(
      StepsDayValue(day, 1500, setOf("com.watch", "com.phone")),
      StepsDayValue(day.plusDays(1), 2000, setOf("com.watch")),
    ), port.readSteps(window))
    // Distance comes back in meters and active calories in kilocalories, each only on the day it
    // was recorded and with its own origin.
    assertEquals(listOf(DayTotal(day, 1500.0, setOf("com.watch"))), port.readDayTotals(HealthType.DISTANCE, window))
    assertEquals(listOf(DayTotal(day.plusDays(1), 250.0, setOf("com.phone"))),
      port.readDayTotals(HealthType.ACTIVE_CALORIES, window))
  }

  @Test
  fun entriesMappedByRecordMapping() = runBlocking {
    val t = at(1, 7)
    val (sleepStart, sleepEnd) = at(0, 23) to at(1, 6)
    val ids = put(weight(t, 72.34567), weight(at(-1, 7), 80.0),
      HeightRecord(t, off(t), Length.meters(1.7654), meta("com.scale")),
      OxygenSaturationRecord(t, off(t), Percentage(97.456), meta("com.watch")),
      BloodPressureRecord(t, off(t), meta("com.cuff"), Pressure.millimetersOfMercury(121.34), Pressure.millimetersOfMercury(79.96),
        BloodPressureRecord.BODY_POSITION_SITTING_DOWN, BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_UPPER_ARM),
      SleepSessionRecord(sleepStart, off(sleepStart), sleepEnd, off(sleepEnd), meta("com.watch"), " Nacht ", null, listOf(
        SleepSessionRecord.Stage(sleepStart, at(1, 2), SleepSessionRecord.STAGE_TYPE_DEEP),
        SleepSessionRecord.Stage(at(1, 2), sleepEnd, SleepSessionRecord.STAGE_TYPE_REM))))
    val port = SyncHealthConnect(context)
    // Wraps the suspending read so each assert below can call it directly.
    fun read(type: HealthType) = runBlocking { port.readEntries(type, window) }
    // The weight before the window stays out.
    assertEquals(EntriesRead(listOf(WeightEntry(entryMeta(ids[0], "com.scale"), t, sec(t), 72.346)), true), read(HealthType.WEIGHT))
    // Height is given in centimetres with one decimal: 1.7654 m is 176.54 cm, rounded to 176.5.
    assertEquals(listOf(HeightEntry(entryMeta(ids[2], "com.scale"), t, sec(t), 176.5)), read(HealthType.HEIGHT).entries)
    // Oxygen saturation keeps two decimals, so 97.456 becomes 97.46.
    assertEquals(listOf(OxygenEntry(entryMeta(ids[3], "com.watch"), t, sec(t), 97.46)), read(HealthType.OXYGEN_SATURATION).entries)
    // Both pressures keep one decimal: 121.34 gives 121.3 and 79.96 rounds up to 80.0, while body
    // position and measurement location pass through unchanged.
    assertEquals(listOf(BloodPressureEntry(entryMeta(ids[4], "com.cuff"), t, sec(t), 121.3, 80.0,
      BloodPressureRecord.BODY_POSITION_SITTING_DOWN, BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_UPPER_ARM)),
      read(HealthType.BLOOD_PRESSURE).entries)
    // Stages become start and end epoch seconds with their stage type, and the session title "
    // Nacht " loses its surrounding spaces.
    assertEquals(listOf(SleepEntry(entryMeta(ids[5], "com.watch"), sleepStart, sleepEnd, sec(sleepStart), sec(sleepEnd), listOf(
      SleepStageEntry(sleepStart.epochSecond, at(1, 2).epochSecond, SleepSessionRecord.STAGE_TYPE_DEEP),
      SleepStageEntry(at(1, 2).epochSecond, sleepEnd.epochSecond, SleepSessionRecord.STAGE_TYPE_REM)), "Nacht")),
      read(HealthType.SLEEP).entries)
  }

  @Test
  fun heartRateInPages() = runBlocking {
    // 201 records: two pages of the adapter's 200.
    val ids = put(*Array(201) { heartRate(at(1, 8, 0).plusSeconds(60L * it), 60L + it % 50) })
    val port = SyncHealthConnect(context)
    val pages = mutableListOf<List<HeartRateSeries>>()
    // A callback that returns true lets the read go on to the second page, and the call returns
    // true; the last assert shows that a callback returning false makes it return false.
    assertTrue(port.readHeartRate(window) { pages += it; true })
    assertEquals(listOf(200, 1), pages.map { it.size })
    val t = at(1, 8)
    // The first series matches the first record: one sample at 08:00 with bpm 60.
    assertEquals(HeartRateSeries(entryMeta(ids[0], "com.watch"), sec(t), listOf(HeartRatePoint(t.epochSecond, 60))), pages[0][0])
    assertFalse(port.readHeartRate(window) { false })
  }

  @Test
  fun changesSinceToken() = runBlocking {
    val old = put(weight(at(0, 7), 70.0))[0]
    val port = SyncHealthConnect(context)
    // The tokens are taken after old was inserted, so old can show up only as a deletion in the
    // changes below.
    val weights = port.changesToken(HealthType.WEIGHT)
    val steps = port.changesToken(HealthType.STEPS)
    val pulse = port.changesToken(HealthType.HEART_RATE)
    val t = at(1, 7)
    // Destructuring takes the first two ids, the new weight and the heart rate; the steps record
    // only has to exist.
    val (new, hr) = put(weight(t, 71.0), heartRate(t, 66), steps(1, 9, 10, "com.watch"))
    HealthConnectStandIn.delete(old)
    val page = port.readChanges(HealthType.WEIGHT, weights, window) as ChangesRead.Page
    // The list equality fixes the order: the new weight as a mapped entry first, then the deleted
    // old id.
    assertEquals(listOf(RecordChange.Upserted(WeightEntry(entryMeta(new, "com.scale"), t, sec(t), 71.0)), RecordChange.Deleted(old)),
      page.changes)
    assertFalse(page.hasMore)
    // A steps change comes back as Touched alone, without any record content.
    assertEquals(listOf(RecordChange.Touched), (port.readChanges(HealthType.STEPS, steps, window) as ChangesRead.Page).changes)
    // A heart-rate upsert carries the record id beside its mapped series.
    assertEquals(listOf(RecordChange.UpsertedHeartRate(hr, HeartRateSeries(entryMeta(hr, "com.watch"), sec(t),
      listOf(HeartRatePoint(t.epochSecond, 66))))), (port.readChanges(HealthType.HEART_RATE, pulse, window) as ChangesRead.Page).changes)
    // Reading again from nextToken yields no changes, since no weight changed after the first
    // read.
    assertEquals(emptyList<RecordChange>(), (port.readChanges(HealthType.WEIGHT, page.nextToken, window) as ChangesRead.Page).changes)
  }

  @Test
  fun availabilityGrantsAndBackgroundRead() = runBlocking {
    val port = SyncHealthConnect(context)
    // With nothing set, the port reports AVAILABLE and the background feature; permissions granted
    // through HealthConnectStandIn come back as exactly that set.
    assertEquals(Availability.AVAILABLE, port.availability())
    assertTrue(port.backgroundFeatureAvailable())
    HealthConnectStandIn.grant(context, listOf(HealthType.WEIGHT.permission, HealthType.SLEEP.permission))
    assertEquals(setOf(HealthType.WEIGHT.permission, HealthType.SLEEP.permission), port.grantedPermissions())
  }

  @Test
  fun unavailableForOneRun() {
    // With unavailable set, availability() gives UNAVAILABLE and the background feature is
    // reported missing.
    HealthConnectStandIn.unavailable = true
    val port = SyncHealthConnect(context)
    assertEquals(Availability.UNAVAILABLE, port.availability())
    assertFalse(port.backgroundFeatureAvailable())
  }
}
