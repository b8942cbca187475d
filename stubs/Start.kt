/*
 * Prepares the host, inserts three days of records and grants every health type's permission plus
 * background reading, then launches the launcher activity, or a view intent for the `link`
 * property with `@issued` replaced by an issued code. settle() runs after each step: it idles the
 * main looper until neither the once nor the periodic unique work has been running for 20
 * consecutive polls 50 ms apart, or 30 seconds pass, printing each new toast. Dialogs are printed
 * and, with `confirm=true`, confirmed until none shows; then the WebView's URL and user agent,
 * screen texts and server dump are printed.
 */
package stubs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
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
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.ixralix.android.MainActivity
import app.ixralix.android.shownTexts
import app.ixralix.android.sync.BACKGROUND_READ_PERMISSION
import app.ixralix.android.sync.HealthType
import app.ixralix.android.sync.SchedulePlan
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.StandInServer
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The start command's launcher (README, "Start"), not a test: it does the host's part of starting the app under
 * Robolectric and prints what the screen shows. `-Dlink=` hands a deep link to the launch (`@issued` in it becomes a
 * code the server stand-in issues now); `-Dconfirm=true` presses each dialog's confirming button.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private var toastsSeen = 0

    @Test
    fun start() {
        Host.prepare()
        HealthConnectStandIn.insert(app, records())
        HealthConnectStandIn.grant(app, HealthType.entries.map { it.permission } + BACKGROUND_READ_PERMISSION)
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { given ->
            if ("@issued" !in given) given
            else StandInServer.issueCode().also { println("stand-in issued pairing code $it") }.let { given.replace("@issued", it) }
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        println("launching ${component.name}" + (link?.let { " with $it" } ?: ""))
        val intent = if (link == null) launcher else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, component.name)).setup().get()
        settle()
        var dialog = shownDialog()
        while (dialog != null) {
            println("dialog: ${shownTexts(dialog.window!!.decorView)}")
            if (System.getProperty("confirm") != "true") break
            println("pressing: ${(dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text}")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            dialog = shownDialog()
        }
        println("WebView URL: ${activity.webView.url}")
        println("WebView user agent: ${activity.webView.settings.userAgentString}")
        println("screen texts: ${shownTexts(activity.window.decorView)}")
        println("server stand-in holds:\n${StandInServer.dump()}")
    }

    // A few days of records of every type the app reads.
    private fun records(): List<Record> {
        val zone = ZoneId.systemDefault()
        val meta = Metadata(recordingMethod = Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, dataOrigin = DataOrigin("com.example.watch"))
        return (1L..3L).flatMap { daysAgo ->
            val t = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(daysAgo, ChronoUnit.DAYS)
            val o = zone.rules.getOffset(t)
            val end = t.plusSeconds(1_800)
            listOf(
                StepsRecord(t, o, end, o, 1_000 * daysAgo, meta),
                DistanceRecord(t, o, end, o, Length.meters(800.0 * daysAgo), meta),
                ActiveCaloriesBurnedRecord(t, o, end, o, Energy.kilocalories(60.0 * daysAgo), meta),
                WeightRecord(t, o, Mass.kilograms(70.0 + daysAgo), meta),
                HeightRecord(t, o, Length.meters(1.78), meta),
                OxygenSaturationRecord(t, o, Percentage(96.0 + daysAgo), meta),
                BloodPressureRecord(t, o, meta, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
                SleepSessionRecord(t.minusSeconds(28_800), o, t, o, meta),
                HeartRateRecord(t, o, end, o, (0L until 60L).map { HeartRateRecord.Sample(t.plusSeconds(it * 30), 60 + it) }, meta),
            )
        }
    }

    // Runs the main looper, the app's I/O and WorkManager's work until all is quiet, printing each new toast.
    private fun settle() {
        var quiet = 0
        val end = System.currentTimeMillis() + 30_000
        while (quiet < 20 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val running = listOf(SchedulePlan.ONCE_NAME, SchedulePlan.PERIODIC_NAME)
                .flatMap { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get() }
                .any { it.state == WorkInfo.State.RUNNING }
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            quiet = if (running) 0 else quiet + 1
            Thread.sleep(50)
        }
    }

    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
