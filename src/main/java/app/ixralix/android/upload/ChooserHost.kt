package app.ixralix.android.upload

import java.io.File

/** What the chooser decisions need from their host; [U] is the host's URI type. */
interface ChooserHost<U> {
	fun cameraAvailable(): Boolean
	fun isAcceptable(uri: U): Boolean
	fun showOptions(cameraAvailable: Boolean)
	fun dismissOptions()
	/**
	 * Null when no URI can be produced for the file.
	 */
	fun uriFor(file: File): U?
	fun launchCamera(output: U): Boolean
	/**
	 * Takes MIME types, not file extensions; null opens the image picker.
	 */
	fun launchPicker(documentMimeTypes: List<String>?)
	fun show(message: ChooserMessage)
	fun scheduleCleanup(delayMillis: Long)
}
