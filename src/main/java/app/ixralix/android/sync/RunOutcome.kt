package app.ixralix.android.sync

/** Terminal outcomes of one run, by reason. */
sealed interface RunOutcome {
    /**
     * The run reached an end. `status`, `retry` and `errorCode` are carried as given.
     */
    data class Finished(
        val status: RunStatus,
        val retry: Boolean,
        val errorCode: String?,
    ) : RunOutcome

    /** The run was skipped in the background. */
    data object SkippedBackground : RunOutcome

    /** Another run holds the lock; this one was a no-op. */
    data object AlreadyRunning : RunOutcome

    /** Nothing to sync against. */
    data object NotConnected : RunOutcome

    /** Access was revoked. */
    data object Revoked : RunOutcome
}
