package app.ixralix.android.upload

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.ixralix.android.R
import java.io.File

/**
 * The activity's side of [ImageChooserFlow]: the source sheet, the pickers and
 * the camera. Create it before the activity is started, so its result
 * launchers are registered in time.
 */
class ActivityChooserHost(
	private val activity: ComponentActivity,
	private val captures: CaptureFileStore,
) : ChooserHost<Uri> {
	val flow = ImageChooserFlow(this, captures)

	private val images = activity.registerForActivityResult(PickVisualMedia()) { flow.onPickerResult(it) }
	private val documents = activity.registerForActivityResult(OpenDocument()) { flow.onPickerResult(it) }
	private val camera = activity.registerForActivityResult(CaptureToUri()) { flow.onCameraResult(it) }

	/**
	 * The sheet on show. A choice or [dismissOptions] lets go of it first, so only a cancel by the
	 * user, not a late dismiss of an older sheet, reaches the flow.
	 */
	private var options: AlertDialog? = null

	override fun cameraAvailable(): Boolean =
		activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

	override fun isAcceptable(uri: Uri): Boolean = try {
		activity.contentResolver.openInputStream(uri)?.use { true } ?: false
	} catch (e: Exception) {
		false
	}

	override fun showOptions(cameraAvailable: Boolean) {
		val choices = listOfNotNull(ChooserChoice.CAMERA.takeIf { cameraAvailable }, ChooserChoice.GALLERY)
		val labels = choices.map {
			activity.getString(if (it == ChooserChoice.CAMERA) R.string.chooser_camera else R.string.chooser_gallery)
		}
		options = AlertDialog.Builder(activity)
			.setTitle(R.string.chooser_title)
			.setItems(labels.toTypedArray()) { _, which ->
				options = null
				flow.onOptionChosen(choices[which])
			}
			.setOnDismissListener {
				if (options === it) {
					options = null
					flow.onOptionsCancelled()
				}
			}
			.show()
	}

	override fun dismissOptions() {
		options?.also { options = null }?.dismiss()
	}

	override fun uriFor(file: File): Uri? =
		FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)

	override fun launchCamera(output: Uri): Boolean {
		camera.launch(output)
		return true
	}

	override fun launchPicker(documentMimeTypes: List<String>?) {
		if (documentMimeTypes == null) images.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
		else documents.launch(documentMimeTypes.toTypedArray())
	}

	override fun show(message: ChooserMessage) {
		val text = when (message) {
			ChooserMessage.CAMERA_UNAVAILABLE -> R.string.chooser_camera_unavailable
			ChooserMessage.CAMERA_UNAVAILABLE_USE_FILE -> R.string.chooser_camera_unavailable_use_file
			ChooserMessage.CAPTURE_FAILED -> R.string.chooser_capture_failed
			ChooserMessage.FILE_UNREADABLE -> R.string.chooser_file_unreadable
		}
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
	}

	override fun scheduleCleanup(delayMillis: Long) {
		Handler(Looper.getMainLooper()).postDelayed({ captures.cleanup() }, delayMillis)
	}
}
