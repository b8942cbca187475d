package app.ixralix.android.sync

/**
 * Code → token exchange and disconnect. Pairing first ends the previously
 * stored connection, on the token that still exists, before pairing anew.
 */
class PairingFlow(
    private val api: DeviceApi,
    private val connections: ConnectionStore,
    private val deviceInfo: DeviceInfoProvider,
    private val deviceLabel: () -> String,
    private val appVariant: String,
    private val nowMillis: () -> Long,
) {
    /** What the code will pair to, without committing to it. */
    suspend fun preview(code: String): ApiResult<String> = api.preview(code)

    /**
     * Any stored connection is ended first. If that disconnect fails transiently, nothing is
     * paired and the stored connection is kept.
     */
    suspend fun pair(code: String): PairOutcome {
        val old = connections.load()
        var endedOldConnection = false
        if (old != null) {
            when (val ended = api.disconnect(old.token)) {
                is ApiResult.Ok -> {}
                is ApiResult.Failure ->
                    // Transient: the server may or may not have processed it. Bail
                    // rather than pair over a connection that may still be live.
                    // Any other failure means the old connection is already gone.
                    if (ended.kind.transient) {
                        return PairOutcome.Failed(
                            PairFailure.OLD_CONNECTION_NOT_ENDED,
                            oldConnectionEnded = false,
                        )
                    }
            }
            // Reached after Ok or any non-transient failure, so a later pair failure reports the
            // old connection as gone.
            connections.clear(old.connectionId)
            endedOldConnection = true
        }
        // Only reached with no stored connection left, so a failure here leaves the phone
        // unpaired.
        return when (val result = api.pair(code, deviceLabel(), appVariant, deviceInfo.current())) {
            is ApiResult.Ok -> {
                val connection = StoredConnection(
                    token = result.value.token,
                    connectionId = result.value.connectionId,
                    accountHint = result.value.accountHint,
                    pairedAtMillis = nowMillis(),
                )
                // Saved only once the server has returned a token. The pairing time comes from
                // nowMillis here.
                connections.save(connection)
                PairOutcome.Paired(connection = connection, config = result.value.config)
            }
            is ApiResult.Failure ->
                // The reason is derived from the failure kind the API produced.
                PairOutcome.Failed(
                    reason = failureOf(result.kind),
                    oldConnectionEnded = endedOldConnection,
                )
        }
    }

    /**
     * User-initiated disconnect. Local state is cleared whatever the server says,
     * but the server result decides `true` (clean) vs `false` (the phone is
     * unpaired while the server may still be listening).
     * `revoked` counts as done: the server already knows.
     */
    suspend fun disconnect(): Boolean {
        // With nothing stored, this returns true without calling the server.
        val old = connections.load() ?: return true
        val result = api.disconnect(old.token)
        // Cleared whether or not the server call succeeded, so the phone is always unpaired
        // afterwards.
        connections.clear(old.connectionId)
        return result is ApiResult.Ok ||
            (result is ApiResult.Failure && result.kind == FailureKind.REVOKED)
    }

    companion object {
        /** The pairing failure that a failed pair or preview call reports. */
        fun failureOf(kind: FailureKind): PairFailure = when (kind) {
            FailureKind.CODE_INVALID -> PairFailure.CODE_INVALID
            FailureKind.RATE_LIMITED -> PairFailure.RATE_LIMITED
            else -> if (kind.transient) PairFailure.NETWORK else PairFailure.OTHER
        }
    }
}
