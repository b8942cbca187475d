package app.ixralix.android.sync

/** Result of a pairing attempt. */
sealed interface PairOutcome {
    /**
     * Paired. The connection is already persisted; [config] is the server's
     * configuration returned with the pairing.
     */
    data class Paired(val connection: StoredConnection, val config: ServerConfig) : PairOutcome

    /**
     * oldConnectionEnded stays false unless an old connection was cleared locally before the new
     * pair call failed.
     */
    data class Failed(
        val reason: PairFailure,
        /**
         * True when this attempt first ended a previously stored connection and
         * only then failed, so the caller can tell the user the old connection
         * is gone.
         */
        val oldConnectionEnded: Boolean = false,
    ) : PairOutcome
}
