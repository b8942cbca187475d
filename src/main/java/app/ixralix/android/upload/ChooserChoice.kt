package app.ixralix.android.upload

/** What the user picked in the source dialog. */
enum class ChooserChoice { CAMERA, GALLERY }
