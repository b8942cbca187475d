package app.ixralix.android.upload

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/** Launches the camera to a file the caller owns and reports only success. */
class CaptureToUri : ActivityResultContract<Uri, Boolean>() {
	/**
	 * input should point at a file the caller owns; the camera writes the image there, not into
	 * the result.
	 */
	override fun createIntent(context: Context, input: Uri): Intent =
		Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
			putExtra(MediaStore.EXTRA_OUTPUT, input)
			// The output URI also travels as clip data, with an empty label.
			clipData = ClipData.newRawUri("", input)
			// The camera app gets read and write access to the output URI.
			addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}

	/**
	 * Only the result code counts; any returned intent is ignored because the image is already at
	 * the output URI.
	 */
	override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
		resultCode == Activity.RESULT_OK
}
