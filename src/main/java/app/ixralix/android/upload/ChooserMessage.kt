package app.ixralix.android.upload

/** Messages the chooser shows to the user. */
enum class ChooserMessage {
	CAMERA_UNAVAILABLE,
	/**
	 * Variant that also points the user to picking a file.
	 */
	CAMERA_UNAVAILABLE_USE_FILE,
	CAPTURE_FAILED,
	FILE_UNREADABLE,
}
