/*
 * Downloads are checked through two outcomes. The app checks the session cookie and the origin,
 * fetches the file into cacheDir/downloads, and offers it in a dialog. It then copies the file to
 * whatever document the user picks through ACTION_CREATE_DOCUMENT. Each step reports through a
 * toast: busy while a download runs, saved when the copy is done, or a reason for refusing.
 */
package app.ixralix.android.download

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ixralix.android.MainActivity
import app.ixralix.android.R
import app.ixralix.android.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The WebView's downloads through the real MainActivity against the web-origin stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The last path segment, report.pdf, becomes both the dialog argument and the suggested
     * document title.
     */
    private val document = "https://stage-web.example/documents/report.pdf"
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        stubs.Host.prepare()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls the DownloadListener as the WebView would. */
    private fun download(url: String) = shadowOf(activity.webView).downloadListener
        .onDownloadStart(url, activity.webView.settings.userAgentString, "", "application/pdf", -1)

    /** The toast that follows [text] once the main looper has run the outcome. */
    private fun toastAfter(text: Int): String {
        // Waits until the newest toast differs from the given one, so the returned text is
        // whatever outcome replaced it.
        waitUntil { ShadowToast.getTextOfLatestToast() != activity.getString(text) }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pdfWithSessionCookieIsSavedOneAtATime() {
        // A session cookie from StandInServer set on the web origin makes the download count as
        // signed in.
        CookieManager.getInstance().setCookie("https://stage-web.example", stubs.server.StandInServer.issueSessionCookie())
        download(document)
        download(document)
        // The second call comes while the first is still running, so it is refused with
        // download_busy and no second download starts.
        assertEquals(activity.getString(R.string.download_busy), ShadowToast.getTextOfLatestToast())

        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.download_ready_message, "report.pdf"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The neutral button starts saving; no other button is tried.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker request asks to create a PDF document titled with the file name taken from
        // the URL.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/pdf", "report.pdf"),
            listOf(request.action, request.type, request.getStringExtra(Intent.EXTRA_TITLE)))

        // The documents app's side: the chosen document's stream.
        val chosen = Uri.parse("content://com.android.externalstorage.documents/document/report.pdf")
        // Registering the stream makes writes to the chosen content URI land in this buffer.
        val written = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(chosen, it) }
        // Returning RESULT_OK with the chosen URI, as the picker would, triggers the copy.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals(activity.getString(R.string.download_saved), toastAfter(R.string.download_busy))
        // Exactly one file exists in the download cache, and its bytes must match what was written
        // to the chosen document.
        assertArrayEquals(File(activity.cacheDir, "downloads").listFiles()!!.single().readBytes(), written.toByteArray())
    }

    @Test
    fun refusedDownloadsSayWhy() {
        // Without a session cookie the download is refused as not signed in.
        download(document)
        assertEquals(activity.getString(R.string.download_not_signed_in), toastAfter(R.string.download_started))
        // A URL off the web origin is refused before the cookie matters.
        download("https://other.example/report.pdf")
        assertEquals(activity.getString(R.string.download_not_allowed), toastAfter(R.string.download_started))
    }
}
