/*
 * Talks to the JavaScript interface MainActivity registers under WebHealthBridge.NAME, as a page
 * would. post hands it a JSON request with v, id and action. Each answer comes back as a
 * window.onIxralixHealth call evaluated in the WebView, and awaitAnswer unwraps it. The tests
 * cover status versus connect (only connect asks for permission), a seven-day step read with
 * origins, opening the settings and install screens, rejection of malformed requests, Health
 * Connect being unavailable, and a page off the web origin getting no answer. HealthConnectStandIn
 * supplies the records, grants and availability.
 */
package app.ixralix.android.health

import android.content.pm.PackageManager
import android.os.Looper
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import app.ixralix.android.MainActivity
import app.ixralix.android.WebHealthBridge
import app.ixralix.android.waitUntil
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.healthconnect.HealthConnectStandIn
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HealthBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The only permission connect asks for in these tests.
     */
    private val steps = "android.permission.health.READ_STEPS"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = Host.prepare()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Defaults to version 1 and id r1; the invalid-request test changes v and id, or builds raw
     * strings.
     */
    private fun request(action: String, id: String = "r1", v: Int = 1) =
        JSONObject().put("v", v).put("id", id).put("action", action).toString()

    /**
     * Calls postMessage on the registered interface object from the test thread, the way page
     * script would.
     */
    private fun post(request: String) =
        (shadowOf(activity.webView).getJavascriptInterface(WebHealthBridge.NAME) as WebHealthBridge).postMessage(request)

    /** The page's interface gets [request]; returns the answer handed to the page's callback. */
    private fun ask(request: String): JSONObject {
        // The previous script is captured first so that a new answer can be told apart from it.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        post(request)
        return awaitAnswer(before)
    }

    // Each evaluateJavascript call builds a new string, so identity tells a new answer from the one before.
    private fun awaitAnswer(before: String?): JSONObject {
        waitUntil { shadowOf(activity.webView).lastEvaluatedJavascript !== before }
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // The call's argument is a JSON string literal. Taking the text after the first '(' and
        // dropping the final ')' leaves that literal; JSONTokener turns it into a plain String,
        // which is then parsed as the answer. For example, window.onIxralixHealth("{\"ok\":true}")
        // becomes "{\"ok\":true}" and then {"ok":true}.
        assertTrue(script.startsWith("window.onIxralixHealth("))
        return JSONObject(JSONTokener(script.substringAfter('(').dropLast(1)).nextValue() as String)
    }

    private fun putSteps(daysAgo: Long, count: Long, origin: String? = null) {
        // Starting at local midnight and lasting one second, each record falls entirely on the day
        // daysAgo days back.
        val start = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault())
        // Without an explicit origin, the readSteps test expects the record to report the app's
        // own package as its origin.
        val metadata = if (origin == null) Metadata.manualEntry() else Metadata(Metadata.RECORDING_METHOD_MANUAL_ENTRY, dataOrigin = DataOrigin(origin))
        HealthConnectStandIn.insert(
            app,
            listOf(StepsRecord(start.toInstant(), start.offset, start.plusSeconds(1).toInstant(), start.offset, count, metadata)),
        )
    }

    @Test
    fun getStatusDoesNotAskAndConnectAsksOnce() {
        launch()
        val status = ask(request("getStatus")).getJSONObject("data")
        assertEquals("available", status.getString("availability"))
        assertEquals("not_granted", status.getString("permission"))
        // getStatus only reports; it must not start a permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // Captured before connect, because the answer arrives only after the permission result is
        // handed back.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        post(request("connect", "c1"))
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(steps), asked.requestedPermissions.toList())
        HealthConnectStandIn.grant(app, listOf(steps))
        // The grant is made in HealthConnectStandIn first, so the re-check after the result finds
        // it.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(steps), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val connected = awaitAnswer(before)
        assertEquals("c1", connected.getString("id"))
        assertEquals("granted", connected.getJSONObject("data").getString("permission"))
        // The answer echoes the request id c1 and says a dialog was shown.
        assertEquals(true, connected.getJSONObject("data").getBoolean("dialogShown"))

        val again = ask(request("connect", "c2")).getJSONObject("data")
        assertEquals(false, again.getBoolean("dialogShown"))
        // assertSame shows the second connect made no new permission request, since the newest one
        // is still the same object.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        assertEquals("granted", ask(request("getStatus")).getJSONObject("data").getString("permission"))
    }

    @Test
    fun readStepsAnswersSevenDaysNewestFirst() {
        putSteps(0, 1000)
        // Today gets 1,000 steps from the app itself and 500 from a second origin; yesterday gets
        // nothing; two days back gets 3,000.
        putSteps(0, 500, "com.example.watch")
        putSteps(2, 3000)
        HealthConnectStandIn.grant(app, listOf(steps))
        launch()
        val answer = ask(request("readSteps"))
        assertEquals(true, answer.getBoolean("ok"))
        val days = answer.getJSONObject("data").getJSONArray("days")
        // Always seven days, newest first: index 0 is today and index i is i days back.
        assertEquals(7, days.length())
        for (i in 0 until 7) {
            assertEquals(LocalDate.now().minusDays(i.toLong()).toString(), days.getJSONObject(i).getString("date"))
            assertEquals(i == 0, days.getJSONObject(i).getBoolean("isToday"))
        }
        val today = days.getJSONObject(0)
        // 1,000 + 500 = 1,500, and having two origins makes the state multiple.
        assertEquals(1500L, today.getLong("steps"))
        assertEquals("multiple", today.getString("originState"))
        val origins = today.getJSONArray("origins")
        // Origins are listed with the app's own package first, then the second origin.
        assertEquals(listOf(app.packageName, "com.example.watch"), (0 until 2).map { origins.getJSONObject(it).getString("id") })
        // No label resolves for the second origin, so label is JSON null.
        assertEquals(true, origins.getJSONObject(1).isNull("label"))
        // A day with no records is no_data with a null total, not zero.
        assertEquals("no_data", days.getJSONObject(1).getString("state"))
        assertEquals(true, days.getJSONObject(1).isNull("steps"))
        assertEquals(3000L, days.getJSONObject(2).getLong("steps"))
        // One origin makes the state single.
        assertEquals("single", days.getJSONObject(2).getString("originState"))
    }

    @Test
    fun openScreensAnswerWhetherOneOpened() {
        launch()
        assertEquals(true, ask(request("openPermissionSettings")).getJSONObject("data").getBoolean("opened"))
        // The settings request opens Health Connect's settings screen by action.
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertEquals(true, ask(request("openInstallHealthConnect")).getJSONObject("data").getBoolean("opened"))
        // The install request targets a store package.
        assertEquals("com.android.vending", shadowOf(app).nextStartedActivity.`package`)

        // With checkActivities(true), startActivity throws when no activity resolves, so both
        // requests now answer opened false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, ask(request("openPermissionSettings", "s2")).getJSONObject("data").getBoolean("opened"))
        assertEquals(false, ask(request("openInstallHealthConnect", "i2")).getJSONObject("data").getBoolean("opened"))
    }

    @Test
    fun invalidRequestsAnswerBadRequest() {
        launch()
        val bad = listOf(
            request("getStatus", v = 2), request("getStatus", id = "bad id"), request("getStatus", id = ""),
            request("dance"), "{\"v\":1,\"id\":\"r1\"}", "not json", request("getStatus", id = "a".repeat(65)),
            request("getStatus") + " ".repeat(HealthBridge.MAX_REQUEST_CHARS),
        )
        for (raw in bad) {
            val answer = ask(raw)
            assertEquals(raw, false, answer.getBoolean("ok"))
            assertEquals(raw, "bad_request", answer.getJSONObject("error").getString("code"))
            // The id is never echoed for a bad request, even when it could be read.
            assertEquals(raw, true, answer.isNull("id"))
        }
    }

    @Test
    fun unavailableHealthConnectReadsNoDays() {
        HealthConnectStandIn.unavailable = true
        launch()
        val data = ask(request("readSteps")).getJSONObject("data")
        // When Health Connect is unavailable, permission is unknown and days is null rather than
        // an empty list.
        assertEquals("unavailable", data.getString("availability"))
        assertEquals("unknown", data.getString("permission"))
        assertEquals(true, data.isNull("days"))
    }

    @Test
    fun pageOffTheOriginGetsNoAnswer() {
        launch()
        // Navigating the WebView away from the web origin must silence the bridge.
        activity.webView.loadUrl("https://elsewhere.example/")
        post(request("openPermissionSettings"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // A null script means nothing at all was evaluated, not even an error answer.
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
