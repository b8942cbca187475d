/*
 * Launches MainActivity without an intent and drives its WebView client by hand. request and error
 * build WebResourceRequest and WebResourceError objects, fail hands them to onReceivedError, and
 * overlayTexts reads the visible texts under the content view to see the recovery overlay. The
 * tests cover the start URL, theme and user agent, timed reloads after a host lookup failure on a
 * GET, and the entry-URL offer after a failed POST. They also cover a toast for other errors, how
 * links leave the origin, and catch-up work with a revoked notice that shows once.
 */
package app.ixralix.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.work.WorkManager
import app.ixralix.android.sync.RunState
import app.ixralix.android.sync.SchedulePlan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The build's web origin; the start URL, same-origin links and the recovery entry URL are all
     * compared against it.
     */
    private val base = BuildConfig.IXRALIX_BASE_URL
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.prepare()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A main-frame request with no redirect or gesture; the method defaults to GET, which the
     * activity reloads, while the POST case must not be reloaded.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the code varies; the description is fixed.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::ERR"
    }

    /**
     * The default code -2 is WebViewClient.ERROR_HOST_LOOKUP, the error that starts the retry
     * cycle.
     */
    private fun fail(activity: MainActivity, url: String, code: Int = -2, method: String = "GET") =
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request(url, method), error(code))

    /**
     * Collects visible TextView texts under android.R.id.content; an empty list means no overlay
     * text is on screen.
     */
    private fun overlayTexts(activity: MainActivity) = shownTexts(activity.findViewById<android.view.View>(android.R.id.content)!!)

    @Test
    fun startsOnTheWebOriginWithThemeStringsAndUserAgent() {
        val activity = launch()
        assertEquals(base, activity.webView.url)
        // The leading space shows the app token is appended to the WebView's own user agent.
        assertTrue(activity.webView.settings.userAgentString.endsWith(" IxralixAndroid/0.4.4-stage"))
        assertEquals(R.style.Theme_Ixralix, activity.applicationInfo.theme)
        assertEquals("Ixralix", activity.getString(R.string.app_name))
        // No overlay is shown before any error.
        assertEquals(emptyList<String>(), overlayTexts(activity))
    }

    @Test
    fun hostLookupErrorOnSafeUrlRetriesAfter2And5And10SecondsThenOffersRetry() {
        val activity = launch()
        val looper = shadowOf(Looper.getMainLooper())
        val url = "$base/dashboard"
        val delays = mutableListOf<Long>()
        fail(activity, url)
        repeat(3) {
            // Each round starts with only the retrying text on screen, with no retry button yet.
            assertEquals(listOf(activity.getString(R.string.recovery_retrying)), overlayTexts(activity))
            looper.idle()
            // nextScheduledTaskTime is uptime, so subtracting the current uptime gives the wait
            // until the pending reload. This relies on the reload being the next task scheduled on
            // the main looper.
            val delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            delays += delay
            // Advancing the clock by exactly that wait runs the reload, and the same URL must be
            // loaded again before it is failed once more.
            looper.idleFor(java.time.Duration.ofMillis(delay))
            assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
            fail(activity, url)
        }
        // The three rounds measure 2,000, 5,000 and 10,000 ms. After the third reload also fails,
        // no further timed reload is scheduled.
        assertEquals(listOf(2_000L, 5_000L, 10_000L), delays)
        // Once timed reloads run out, a manual retry button is offered.
        assertTrue(overlayTexts(activity).contains(activity.getString(R.string.recovery_retry)))
    }

    @Test
    fun failureAfterUnsafeActionOffersEntryUrlAndNeverReloadsIt() {
        val activity = launch()
        // A failed POST must not be replayed by reloading its URL.
        fail(activity, "$base/profile/save", method = "POST")
        // 30 seconds is longer than all three retry waits combined (2 + 5 + 10 = 17 s), so any
        // scheduled reload would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        // The last load is still the entry URL from launch, so the POST URL was never reloaded.
        assertEquals(base, shadowOf(activity.webView).lastLoadedUrl)
        val texts = overlayTexts(activity)
        assertTrue(texts.contains(activity.getString(R.string.recovery_action_body)))
        // The entry button is found by its visible text anywhere under the decor view, then
        // clicked.
        shownView(activity.window.decorView, activity.getString(R.string.recovery_entry))!!.performClick()
        assertEquals(base, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun otherErrorsShowLoadErrorWithoutOverlay() {
        val activity = launch()
        // -11 is a code other than host lookup; it produces a load_error toast and no overlay.
        fail(activity, "$base/dashboard", code = -11)
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), overlayTexts(activity))
    }

    @Test
    fun outsideLinksGoToTheSystemAndSameOriginStays() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // Returning false lets the WebView load same-origin URLs itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$base/documents")))
        // For another origin the client returns true and hands the URL to the system instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/x")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/x", started.dataString)
    }

    @Test
    fun oldLastSuccessEnqueuesCatchUpAndRevokedNoticeShowsOnce() {
        val services = IxralixServices.get(app)
        runBlocking { services.pairing.pair(StandInServer.issueCode()) }
        // The last run and last success are set two hours back (2 × 3,600,000 ms), and the pending
        // revoked notice is set.
        val old = System.currentTimeMillis() - 2 * 3_600_000L
        services.runState.save(RunState(old, "ok", revokedNotice = true, lastSuccessAtMillis = old))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The revoked toast appears during setup, before any waiting.
        assertEquals(app.getString(R.string.connection_revoked), ShadowToast.getTextOfLatestToast())
        val once = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SchedulePlan.ONCE_NAME).get()
        // An old last success enqueues one-time catch-up work next to the periodic work.
        assertEquals(1, once.size)
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SchedulePlan.PERIODIC_NAME).get()
        assertEquals(1, periodic.size)
        val shown = ShadowToast.shownToastCount()
        // A second resume must not show the notice again, because showing it clears the stored
        // revokedNotice flag.
        controller.pause().resume()
        assertEquals(shown, ShadowToast.shownToastCount())
        assertFalse(services.runState.load().revokedNotice)
    }
}
