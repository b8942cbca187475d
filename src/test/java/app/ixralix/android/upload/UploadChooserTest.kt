/*
 * Tests MainActivity's WebView file chooser under Robolectric. choose() loads a page URL, calls
 * the installed WebChromeClient's onShowFileChooser with the given accept types and a callback
 * that appends every answer to answers, then idles the main looper. The tests read the sheet's
 * items, pick one, and answer the started activity through receiveResult, so answers ends up
 * holding every callback in order, null wherever the app answered with nothing. Camera support is
 * switched on in setUp so that the sheet can offer Kamera.
 */
package app.ixralix.android.upload

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import app.ixralix.android.MainActivity
import app.ixralix.android.R
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The page's file inputs through the real MainActivity; the test answers the gallery, picker and camera apps. */
@RunWith(RobolectricTestRunner::class)
class UploadChooserTest {
	/**
	 * Lazy, so that Host.prepare() in start() runs before the activity is built by the first
	 * access to it.
	 */
	private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
	private val activity by lazy { controller.get() }
	/**
	 * One entry per callback, the picked URIs as a list or null, in the order the app answered.
	 */
	private val answers = mutableListOf<List<Uri>?>()

	@Before
	fun start() {
		stubs.Host.prepare()
		shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
	}

	private fun choose(url: String, vararg accept: String) {
		activity.webView.loadUrl(url)
		val params = object : WebChromeClient.FileChooserParams() {
			override fun getMode() = MODE_OPEN
			override fun getAcceptTypes() = arrayOf(*accept)
			override fun isCaptureEnabled() = false
			override fun getTitle(): CharSequence? = null
			override fun getFilenameHint(): String? = null
			override fun createIntent() = Intent()
		}
		// it?.toList() keeps a null answer as null, so a declined or cancelled request shows up as
		// a null entry.
		val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
		shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, params)
		idle()
	}

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	private fun sheet() = ShadowDialog.getLatestDialog() as AlertDialog

	/**
	 * Item labels as text in sheet order; pick() finds its item's index here.
	 */
	private fun items() = sheet().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

	/** Picks [item] on the sheet and returns what the app then opened. */
	private fun pick(item: String): Intent {
		sheet().listView.performItemClick(null, items().indexOf(item), 0)
		idle()
		// The intent returned is the one answer() later passes back as the request it replies to.
		return shadowOf(activity).nextStartedActivityForResult.intent
	}

	private fun answer(request: Intent, resultCode: Int, data: Intent? = null) {
		shadowOf(activity).receiveResult(request, resultCode, data)
		idle()
	}

	private fun readable(uri: String) = Uri.parse(uri).also {
		// Registering a one-byte stream makes the URI openable through the content resolver; the
		// refusal test uses a URI without one.
		shadowOf(activity.contentResolver).registerInputStream(it, ByteArrayInputStream(byteArrayOf(1)))
	}

	@Test
	fun profilePageSheetHandsTheGalleryPick() {
		choose(PROFILE, "image/*")
		// A second request answers the first with nothing; its own sheet stays in charge.
		choose(PROFILE, "image/*")
		// An image input on the profile page lists Kamera before Galerie.
		assertEquals(listOf("Kamera", "Galerie"), items())
		val gallery = pick("Galerie")
		assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.action)
		val photo = readable("content://media/external/images/media/42")
		answer(gallery, Activity.RESULT_OK, Intent().setData(photo))

		// Cancelling the sheet answers nothing.
		choose(PROFILE, "image/*")
		sheet().cancel()
		idle()
		// Three answers: null for the superseded request, the photo for the gallery pick, and null
		// for the cancelled sheet.
		assertEquals(listOf(null, listOf(photo), null), answers)
	}

	@Test
	fun unreadablePickIsRefused() {
		choose(PROFILE, "image/*")
		val missing = Uri.parse("content://app.ixralix.android.fileprovider/captures/missing.jpg")
		answer(pick("Galerie"), Activity.RESULT_OK, Intent().setData(missing))
		assertEquals(listOf(null), answers)
		// A gallery result that cannot be opened is answered with null and the unreadable-file
		// toast.
		assertEquals(activity.getString(R.string.chooser_file_unreadable), ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun cameraCaptureHandsOnlyAWrittenFile() {
		choose(PROFILE, "image/*")
		val camera = pick("Kamera")
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
		// The last path segment of the output URI names the file under cacheDir/captures, and the
		// test writes bytes there as the camera app would.
		val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
		File(File(activity.cacheDir, "captures"), output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
		answer(camera, Activity.RESULT_OK)

		// The camera reports success but wrote nothing.
		choose(PROFILE, "image/*")
		answer(pick("Kamera"), Activity.RESULT_OK)
		// Only the first capture, whose file was written, answers its output URI; the second
		// answers null and toasts the capture failure.
		assertEquals(listOf(listOf(output), null), answers)
		assertEquals(activity.getString(R.string.chooser_capture_failed), ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun documentsPageOpensThePickerForItsTypes() {
		// The documents page skips the sheet and starts the picker at once, with .pdf turned into
		// application/pdf beside image/png.
		choose("https://stage-web.example/documents", ".pdf", "image/png")
		val picker = shadowOf(activity).nextStartedActivityForResult.intent
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
		assertArrayEquals(arrayOf("application/pdf", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
		val document = readable("content://com.android.providers.downloads.documents/document/7")
		answer(picker, Activity.RESULT_OK, Intent().setData(document))

		// A request still open when the screen goes answers nothing.
		choose("https://stage-web.example/documents", ".pdf")
		// Destroying the activity while the second request is open answers it with null.
		controller.destroy()
		assertEquals(listOf(listOf(document), null), answers)
	}

	@Test
	fun otherOriginsAndPagesGetNoChooser() {
		// Neither another origin nor another page of the same origin gets a sheet or a picker;
		// both requests are answered with null at once.
		choose("https://elsewhere.example/onboarding/about-you", "image/*")
		choose("https://stage-web.example/settings", "image/*")
		assertEquals(listOf(null, null), answers)
		assertNull(ShadowDialog.getLatestDialog())
		assertNull(shadowOf(activity).nextStartedActivityForResult)
	}

	private companion object {
		const val PROFILE = "https://stage-web.example/onboarding/about-you"
	}
}
