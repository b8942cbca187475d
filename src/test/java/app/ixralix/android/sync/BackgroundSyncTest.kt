/*
 * Before each test, pairs with a fresh code, grants every HealthType permission and inserts one
 * record of each of nine types two days back, including a 1,500-sample heart-rate series. Tests
 * enqueue work through services.scheduler, wait for WorkManager to finish it, and then inspect
 * what StandInServer received. They check per-day values, kept records, the run line in dump() and
 * request counts. Further tests cover the background-read gate on periodic work, a control pass
 * that re-sends heart rate, and a revoked connection.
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
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.ixralix.android.IxralixServices
import app.ixralix.android.waitUntil
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Host
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.StandInServer

/** WorkManager runs the worker, which syncs the Health Connect stand-in to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val work get() = WorkManager.getInstance(app)
    private lateinit var services: IxralixServices
    private lateinit var id: String

    // Two days back, on a whole hour: inside the 29-day window and within one local day.
    private val at = Instant.now().minus(Duration.ofDays(2)).truncatedTo(ChronoUnit.HOURS)
    /**
     * The system zone's offset at that instant; it is used for every start and end below.
     */
    private val off = ZoneId.systemDefault().rules.getOffset(at)
    /**
     * 1,500 seconds after the start, matching the one-per-second heart-rate samples.
     */
    private val end = at.plusSeconds(1_500)

    /**
     * A builder, so a second weight at the same instant can be inserted later.
     */
    private fun weight(kg: Double) = WeightRecord(at, off, Mass.kilograms(kg), Metadata.manualEntry())

    @Before
    fun pairGrantAndPutIn() {
        Host.prepare()
        services = IxralixServices.get(app)
        val paired = runBlocking { services.pairing.pair(StandInServer.issueCode()) }
        // Anything other than Paired fails setup, with the outcome as the error.
        id = (paired as? PairOutcome.Paired ?: error(paired)).connection.connectionId
        // Only HealthType permissions are granted here; the background-read permission is left out
        // until the scheduled test grants it.
        HealthConnectStandIn.grant(app, HealthType.entries.map { it.permission })
        val m = Metadata.manualEntry()
        // One sample per second; it % 40 cycles the rate from 60 to 99.
        val pulse = List(1_500) { HeartRateRecord.Sample(at.plusSeconds(it.toLong()), 60L + it % 40) }
        HealthConnectStandIn.insert(
            app,
            listOf(
                StepsRecord(at, off, end, off, 4_200, m),
                DistanceRecord(at, off, end, off, Length.meters(3_000.0), m),
                ActiveCaloriesBurnedRecord(at, off, end, off, Energy.kilocalories(250.0), m),
                weight(71.5),
                HeightRecord(at, off, Length.meters(1.8), m),
                OxygenSaturationRecord(at, off, Percentage(97.0), m),
                BloodPressureRecord(at, off, m, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
                SleepSessionRecord(at.minus(Duration.ofHours(8)), off, at, off, m),
                HeartRateRecord(at, off, end, off, pulse, m),
            ),
        )
    }

    /** Runs one-time work for [trigger]; its worker (on Dispatchers.Default) finishes while the main looper is idled. */
    private fun runOnce(trigger: SyncTrigger): WorkInfo.State {
        // Unique one-time work, so the query must find exactly one entry.
        services.scheduler.enqueueOnce(trigger)
        val id = work.getWorkInfosForUniqueWork(SchedulePlan.ONCE_NAME).get().single().id
        // Waits up to 30 seconds for any finished state, then returns it.
        waitUntil(30_000) { work.getWorkInfoById(id).get()!!.state.isFinished }
        return work.getWorkInfoById(id).get()!!.state
    }

    /**
     * Adds up the samples stored under "s" across every heart-rate record the server holds.
     */
    private fun heartRatePoints() = StandInServer.records(id, "heart_rate").sumOf { it.getJSONArray("s").length() }

    @Test
    fun onceWorkSyncsAllNineTypesThenOnlyWhatChanged() {
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(SyncTrigger.INITIAL))
        // Per-day values are keyed by the local date of the inserted instant.
        val day = at.atZone(ZoneId.systemDefault()).toLocalDate().toString()
        assertEquals(4_200, StandInServer.days(id, "steps").getValue(day).getInt("value"))
        assertEquals(3_000.0, StandInServer.days(id, "distance").getValue(day).getDouble("value"), 0.01)
        assertEquals(250.0, StandInServer.days(id, "active_calories").getValue(day).getDouble("value"), 0.01)
        assertEquals(1_500, heartRatePoints())
        // Each record-based type is held as exactly one (origin, id) pair, and that pair matches
        // what the server keeps.
        for (type in listOf("weight", "height", "oxygen_saturation", "blood_pressure", "sleep", "heart_rate")) {
            val held = StandInServer.records(id, type).map { it.getString("origin") to it.getString("id") }.distinct()
            assertEquals(type, 1, held.size)
            assertEquals(type, held, StandInServer.kept(id, type))
        }
        val run = StandInServer.dump().lines().single { " initial: " in it }
        // Exactly one dump line belongs to the initial run; it must report ok with no error and
        // list every type's wire name as ok.
        assertTrue(run, "ok error=null" in run && HealthType.entries.all { "\"${it.wire}\":\"ok\"" in run })

        // Only the new weight goes out: start, one records call, finish.
        HealthConnectStandIn.insert(app, listOf(weight(72.0)))
        val before = StandInServer.requestCount()
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(SyncTrigger.MANUAL))
        assertEquals(3, StandInServer.requestCount() - before)
        // The new weight is added next to the first, so the server lists both in insertion order.
        assertEquals(listOf(71.5, 72.0), StandInServer.records(id, "weight").map { it.getDouble("kg") })
    }

    @Test
    fun scheduledWorkRunsOnlyWithTheBackgroundPermission() {
        services.scheduler.ensurePeriodic()
        val periodic = work.getWorkInfosForUniqueWork(SchedulePlan.PERIODIC_NAME).get().single().id
        // The test driver lets the test declare the period delay and constraints met instead of
        // waiting for them.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val runPeriod = {
            val scheduled = work.getWorkInfoById(periodic).get()!!.nextScheduleTimeMillis
            driver.setPeriodDelayMet(periodic)
            driver.setAllConstraintsMet(periodic)
            // A period is over once the work is enqueued again for a later time.
            waitUntil(30_000) {
                work.getWorkInfoById(periodic).get()!!.let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > scheduled }
            }
        }
        val before = StandInServer.requestCount()
        runPeriod()
        // Without the background-read permission a period ends with no server request and no
        // recorded status.
        assertEquals(before, StandInServer.requestCount())
        assertNull(services.runState.load().lastStatus)

        HealthConnectStandIn.grant(app, listOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
        runPeriod()
        // With the permission granted, the next period runs a sync that records ok.
        assertEquals("ok", services.runState.load().lastStatus)
        assertTrue(StandInServer.dump(), " scheduled: ok" in StandInServer.dump())
    }

    @Test
    fun dueControlPassResendsTheHeartRateSeriesTheServerLacks() {
        // The change token is taken now, so the change feed has nothing new to report. The test's
        // name ties the stored 0L to a control pass being due, so any heart rate that reaches the
        // server comes from that pass.
        val token = runBlocking { services.health.changesToken(HealthType.HEART_RATE) }
        services.changeState.put(id, HealthType.HEART_RATE, TypeSyncState(token, 0L))
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(SyncTrigger.MANUAL))
        assertEquals(1, StandInServer.kept(id, "heart_rate").size)
        // No sync has run in this test before, so all 1,500 samples and the one kept record come
        // from the control pass.
        assertEquals(1_500, heartRatePoints())
    }

    @Test
    fun revokedTokenClearsTheConnectionAndSetsTheNotice() {
        StandInServer.revoke(id)
        // A revoked token still ends the work as SUCCEEDED; the revocation is handled, not raised
        // as a failure.
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(SyncTrigger.MANUAL))
        assertNull(services.connections.load())
        // The stored connection is gone and revokedNotice is set for MainActivity to show once.
        assertTrue(services.runState.load().revokedNotice)
    }
}
