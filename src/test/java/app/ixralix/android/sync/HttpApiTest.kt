/*
 * Drives each HttpApi call against StandInServer, which is restarted before every test, and checks
 * both the ApiResult returned and what the server recorded. pair() unwraps a successful pairing so
 * that later calls can use its token and connectionId. Within one test the sync calls share a run
 * id, sent in order from start() through the uploads to finish(). Failures are compared by
 * FailureKind alone, so the tests pin how the client classifies server answers, not their wording.
 */
package app.ixralix.android.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The real HttpApi against the stand-in server at https://sync.example. */
@RunWith(RobolectricTestRunner::class)
class HttpApiTest {
    private val api = HttpApi("https://sync.example")
    private val info = DeviceInfo("0.4.4-stage", 35, "available", BackgroundRead.GRANTED, listOf(HealthType.WEIGHT))

    @Before
    fun start() = StandInServer.start()

    /**
     * The cast to ApiResult.Ok means a failed pairing ends the test with a ClassCastException
     * rather than an assertion message.
     */
    private fun pair(code: String): PairResponse =
        (runBlocking { api.pair(code, "Pixel", "stage", info) } as ApiResult.Ok).value

    @Test
    fun pairingPreviewConfigAndDisconnect() = runBlocking {
        val code = StandInServer.issueCode("anna@example.org")
        assertEquals(ApiResult.Ok("anna@example.org"), api.preview(code))
        val paired = pair(code)
        assertEquals("anna@example.org", paired.accountHint)
        // A code issued without enabledTypes enables every HealthType, both in the pairing answer
        // and in a later config call.
        assertEquals(HealthType.entries.toSet(), paired.config.enabledTypes)
        val config = api.config(paired.token, info) as ApiResult.Ok
        assertEquals(HealthType.entries.toSet(), config.value.enabledTypes)

        // A used code and a wrong one are both unknown to the server.
        assertEquals(FailureKind.CODE_INVALID, (api.pair(code, "Pixel", "stage", info) as ApiResult.Failure).kind)
        assertEquals(FailureKind.CODE_INVALID, (api.preview("wrong-code") as ApiResult.Failure).kind)

        // Disconnecting revokes the connection on the server, and the same token then fails as
        // REVOKED even when no device info is sent.
        assertEquals(ApiResult.Ok(Unit), api.disconnect(paired.token))
        assertTrue(StandInServer.isRevoked(paired.connectionId))
        assertEquals(FailureKind.REVOKED, (api.config(paired.token, null) as ApiResult.Failure).kind)
    }

    @Test
    fun syncCallsArriveAsSent() = runBlocking {
        val paired = pair(StandInServer.issueCode())
        val id = paired.connectionId
        val token = paired.token
        val window = SyncWindow.forNow(Instant.parse("2026-03-10T12:00:00Z"), ZoneId.of("UTC"), 7)
        val day = DayPayload(LocalDate.parse("2026-03-09"), 4200, "UTC", "single", listOf("com.fit"))
        // window.from doubles as the weight's timestamp, so the record lies at the window's start
        // and inside the reconcile window below.
        val weight = WeightEntry(EntryMeta("w1", "com.scale", null, null), window.from, 0, 71.5)

        assertTrue(api.start(token, "run-1", SyncTrigger.MANUAL, info) is ApiResult.Ok)
        api.days(token, "run-1", HealthType.STEPS, window, listOf(day))
        // A date sent again replaces its value.
        val days = api.days(token, "run-1", HealthType.STEPS, window, listOf(day.copy(value = 5000))) as ApiResult.Ok
        // The resend counts as 1 written because the same date replaces the earlier value rather
        // than adding a second one.
        assertEquals(1, days.value.written)
        api.records(token, "run-1", HealthType.WEIGHT, listOf(weight, weight.copy(meta = weight.meta.copy(id = "w2"))))
        val upsert = api.records(token, "run-1", HealthType.WEIGHT, listOf(weight.copy(kg = 72.0))) as ApiResult.Ok
        // Resending w1 at 72.0 kg is compared against WriteStats built positionally, so the
        // meaning of each counter follows that constructor's order.
        assertEquals(WriteStats(1, 0, 1, 0, null), upsert.value)
        // Removing w2 leaves only w1, which the server-side record check at the end relies on.
        assertEquals(1, (api.delete(token, "run-1", HealthType.WEIGHT, listOf("w2")) as ApiResult.Ok).value.removed)
        val keep = listOf(KeepRef("com.scale", "w1"), KeepRef("com.scale", "w3"))
        val reconciled = api.reconcile(token, "run-1", HealthType.WEIGHT, window, keep)
        // Of the two kept references, only w3, which was never uploaded, comes back.
        assertEquals(ApiResult.Ok(ReconcileResult(listOf(KeepRef("com.scale", "w3")))), reconciled)
        val types = mapOf(HealthType.STEPS to TypeStatus.OK, HealthType.SLEEP to TypeStatus.SKIPPED_NO_PERMISSION)
        // PARTIAL, the error code and the per-type statuses reappear lower-cased in the run record
        // checked below.
        assertEquals(ApiResult.Ok(Unit), api.finish(token, "run-1", RunStatus.PARTIAL, "sleep_denied", types))

        // The day is stored under its ISO date key and holds the last value sent, 5000, not the
        // first 4200 or their sum.
        assertEquals(5000, StandInServer.days(id, "steps").getValue("2026-03-09").getInt("value"))
        val records = StandInServer.records(id, "weight")
        assertEquals(listOf("w1"), records.map { it.getString("id") })
        assertEquals(72.0, records[0].getDouble("kg"), 0.0)
        assertEquals(listOf("com.scale" to "w1", "com.scale" to "w3"), StandInServer.kept(id, "weight"))
        val run = StandInServer.run(id, "run-1")!!
        assertEquals("manual", run.getString("trigger"))
        assertEquals("partial", run.getString("status"))
        assertEquals("sleep_denied", run.getString("errorCode"))
        assertEquals("skipped_no_permission", run.getJSONObject("types").getString("sleep"))
    }

    @Test
    fun serverRulesAreClassified() = runBlocking {
        // The code enables only steps, so a weight delete is refused as TYPE_NOT_ENABLED until the
        // server's list also holds weight.
        val paired = pair(StandInServer.issueCode(enabledTypes = listOf("steps")))
        val failure = api.delete(paired.token, "run-2", HealthType.WEIGHT, listOf("w1")) as ApiResult.Failure
        assertEquals(FailureKind.TYPE_NOT_ENABLED, failure.kind)
        StandInServer.setEnabledTypes(paired.connectionId, listOf("steps", "weight"))
        assertTrue(api.delete(paired.token, "run-2", HealthType.WEIGHT, listOf("w1")) is ApiResult.Ok)

        // A revocation made on the server side is seen by start() as REVOKED, even with null
        // device info.
        StandInServer.revoke(paired.connectionId)
        val started = api.start(paired.token, "run-3", SyncTrigger.SCHEDULED, null) as ApiResult.Failure
        assertEquals(FailureKind.REVOKED, started.kind)
    }

    @Test
    fun refusedRequestsAreNotSent() = runBlocking {
        // Comparing the request count before and after shows that both refusals below happen in
        // the client, with nothing sent.
        val before = StandInServer.requestCount()
        // 500 records with 2,200-character ids make a body over 1 MiB.
        val entries = List(Protocol.MAX_RECORDS_PER_REQUEST) {
            WeightEntry(EntryMeta("$it".padEnd(2200, 'x'), "com.scale", null, null), Instant.EPOCH, null, 70.0)
        }
        // A made-up 20-character token is enough, since the size check fails before any request.
        val records = api.records("t".repeat(20), "run-4", HealthType.WEIGHT, entries)
        assertEquals(ApiResult.Failure(FailureKind.TOO_LARGE), records)
        // A base URL with the plain http scheme is refused as INVALID_REQUEST, again without a
        // request.
        assertEquals(ApiResult.Failure(FailureKind.INVALID_REQUEST), HttpApi("http://sync.example").preview("code"))
        assertEquals(before, StandInServer.requestCount())
    }
}
