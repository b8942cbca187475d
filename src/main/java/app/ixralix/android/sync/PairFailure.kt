package app.ixralix.android.sync

/** Why pairing failed, in UI terms. */
enum class PairFailure {
    /** The code was refused as invalid — ask for a new one. */
    CODE_INVALID,

    /** Too many attempts — wait and try again. */
    RATE_LIMITED,

    /** Couldn't reach the server — not the code's fault. */
    NETWORK,

    /** The old connection couldn't be ended, so nothing was paired. Try again. */
    OLD_CONNECTION_NOT_ENDED,

    /** Anything else — an unrecognised refusal. */
    OTHER,
}
