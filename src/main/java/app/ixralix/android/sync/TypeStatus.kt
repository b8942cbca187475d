package app.ixralix.android.sync

/** A type's outcome in one run, as reported by finish. */
enum class TypeStatus(val wire: String) {
    OK("ok"),
    FAILED("failed"),
    SKIPPED_NO_PERMISSION("skipped_no_permission"),
}
