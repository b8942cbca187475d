package app.ixralix.android.sync

/** How a periodic job that is already queued should be treated. */
enum class PeriodicPolicy {
    /** Replace the queued job with this one. */
    UPDATE,

    /** Keep the job that is already queued and ignore this one. */
    KEEP,
}
