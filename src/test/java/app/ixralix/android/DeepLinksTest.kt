/*
 * Drives MainActivity with ACTION_VIEW intents on the ixralix-stage scheme and checks what each
 * link does. A pair link asks for confirmation, then pairs and schedules syncs; a sync link needs
 * a stored connection; a permissions link asks only for the missing Health Connect permissions; a
 * disconnect link ends the connection on the server. Every test starts with Host.prepare().
 * Results are read back through IxralixServices, StandInServer, WorkManager and Robolectric's
 * dialog and toast shadows. Outcomes that arrive after background work are polled with waitUntil,
 * which idles the main looper.
 */
package app.ixralix.android

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import app.ixralix.android.sync.HealthType
import app.ixralix.android.sync.SchedulePlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DeepLinksTest {
    /**
     * A getter, so the application is fetched from RuntimeEnvironment on each access rather than
     * held by the test instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up through IxralixServices.get on each access, so it always matches the current
     * application.
     */
    private val services get() = IxralixServices.get(app)

    @Before
    fun setUp() = Host.prepare()

    /**
     * setup() takes the activity through create, start and resume, so the link in the intent has
     * been handed over before the activity is returned.
     */
    private fun launch(link: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    /**
     * Pairs without going through a link, ignores the pairing result and returns the id of the
     * connection that was stored; the !! fails the test if nothing was stored.
     */
    private fun pairDirectly(): String = runBlocking { services.pairing.pair(StandInServer.issueCode()) }
        .let { services.connections.load()!!.connectionId }

    private fun awaitDialog(): AlertDialog {
        // Polls until the newest dialog is showing; dialogs may be opened only after background
        // work has finished.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The cast fails the test if the newest dialog is not an AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Only visible text views under the dialog's decor view are collected, and buttons count
     * because they are TextViews.
     */
    private fun texts(dialog: AlertDialog) = shownTexts(dialog.window!!.decorView)

    /**
     * Matches the newest toast against the resolved resource string; waitUntil throws "timed out"
     * after its default 10 seconds.
     */
    private fun awaitToast(resId: Int) = waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(resId) }

    @Test
    fun pairLinkShowsTheHintPairsAndStartsTheFirstSync() {
        // The code is issued for an account name, and the dialog message must show that same name
        // through the pair_message format argument.
        val activity = launch("ixralix-stage://pair?code=${StandInServer.issueCode("anna@example.org")}")
        val dialog = awaitDialog()
        assertTrue(texts(dialog).containsAll(listOf(app.getString(R.string.pair_title), app.getString(R.string.pair_message, "anna@example.org"))))
        // The hint dialog does nothing on its own; pairing starts only when the positive button is
        // clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast(R.string.paired_toast)
        val id = services.connections.load()!!.connectionId
        // Once paired, the user agent ends with the app token followed by IxralixLink/ and the new
        // connection id.
        assertTrue(activity.webView.settings.userAgentString.endsWith("IxralixAndroid/0.4.4-stage IxralixLink/$id"))
        val work = WorkManager.getInstance(app)
        // Pairing enqueues exactly one one-time unique work for the first sync and one periodic
        // unique work.
        assertEquals(1, work.getWorkInfosForUniqueWork(SchedulePlan.ONCE_NAME).get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork(SchedulePlan.PERIODIC_NAME).get().size)
    }

    @Test
    fun pairLinkWhilePairedAsksToSwitchFirstAndAUsedCodeIsInvalid() {
        // The code is used once directly, so a connection already exists and the code is spent
        // before the link arrives.
        val code = StandInServer.issueCode()
        runBlocking { services.pairing.pair(code) }
        launch("ixralix-stage://pair?code=$code")
        val dialog = awaitDialog()
        // While paired, the first dialog asks to switch, not to pair.
        assertTrue(texts(dialog).contains(app.getString(R.string.switch_title)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the switch tries the spent code, and the server's refusal comes back as
        // pair_code_invalid.
        awaitToast(R.string.pair_code_invalid)
    }

    @Test
    fun syncLinkNeedsAConnection() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ixralix-stage://sync"))).setup()
        // This is checked right after setup without any waiting, so the not_connected toast is
        // shown while the intent is being handled.
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast())
        pairDirectly()
        // newIntent delivers the same link to the running activity, which now finds a connection.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ixralix-stage://sync")))
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionsLinkRequestsExactlyTheMissingOnes() {
        val id = pairDirectly()
        // The server enables three types and only steps is granted. The request must therefore
        // hold weight, heart rate and the background-read permission, and nothing for steps.
        StandInServer.setEnabledTypes(id, listOf("steps", "weight", "heart_rate"))
        HealthConnectStandIn.grant(app, listOf(HealthType.STEPS.permission))
        val activity = launch("ixralix-stage://permissions")
        // The permission request is made after the enabled types are fetched, so the test polls
        // for it.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        val wanted = setOf(HealthType.WEIGHT.permission, HealthType.HEART_RATE.permission, "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        assertEquals(wanted, asked.requestedPermissions.toSet())
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, so only weight is
        // reported as granted.
        val weightOnly = asked.requestedPermissions.map { if (it == HealthType.WEIGHT.permission) 0 else -1 }.toIntArray()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, weightOnly)
        // Heart rate and background reading stay denied, so the result ends in permission_missing.
        awaitToast(R.string.permission_missing)
    }

    @Test
    fun disconnectLinkEndsTheConnectionOnTheServer() {
        val id = pairDirectly()
        val activity = launch("ixralix-stage://disconnect")
        awaitToast(R.string.disconnected)
        assertNull(services.connections.load())
        assertTrue(StandInServer.isRevoked(id))
        // Without a connection, the user agent ends with the bare app token and has no IxralixLink
        // part.
        assertTrue(activity.webView.settings.userAgentString.endsWith("IxralixAndroid/0.4.4-stage"))
    }

    @Test
    fun emptyCodeAndOtherSchemesDoNothing() {
        // An empty code value must be ignored like a missing one.
        launch("ixralix-stage://pair?code=")
        // A different scheme is not handled by this build.
        launch("ixralix-prod://sync")
        // launch does not wait for posted work, so the main looper is idled here to give any
        // dialog or toast a chance to appear.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
