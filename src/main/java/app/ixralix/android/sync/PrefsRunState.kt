package app.ixralix.android.sync

/** Keeps the automatic sync's state in a KeyValueStore: the last attempt, its outcome, the last
 *  success and the flag for the revocation notice. */
class PrefsRunState(private val store: KeyValueStore) : RunStateStore {

    /**
     * Unparseable timestamps load as null; the notice is true only for the exact string "1".
     */
    override fun load() = RunState(
        lastAttemptAtMillis = store.get(K_ATTEMPT)?.toLongOrNull(),
        lastStatus = store.get(K_STATUS),
        revokedNotice = store.get(K_NOTICE) == "1",
        lastSuccessAtMillis = store.get(K_SUCCESS)?.toLongOrNull(),
    )

    /**
     * Null fields and a false notice remove their keys, so load() returns what was saved.
     */
    override fun save(state: RunState) {
        state.lastAttemptAtMillis?.let { store.put(K_ATTEMPT, it.toString()) } ?: store.remove(K_ATTEMPT)
        state.lastStatus?.let { store.put(K_STATUS, it) } ?: store.remove(K_STATUS)
        if (state.revokedNotice) store.put(K_NOTICE, "1") else store.remove(K_NOTICE)
        state.lastSuccessAtMillis?.let { store.put(K_SUCCESS, it.toString()) } ?: store.remove(K_SUCCESS)
    }

    private companion object {
        const val K_ATTEMPT = "lastAttemptAt"
        const val K_STATUS = "lastStatus"
        const val K_NOTICE = "revokedNotice"
        const val K_SUCCESS = "lastSuccessAt"
    }
}
