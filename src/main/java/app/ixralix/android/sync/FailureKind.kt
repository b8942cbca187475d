package app.ixralix.android.sync

/**
 * Kinds of failure, split into permanent and temporary ([transient]) ones.
 */
enum class FailureKind {
    INVALID_REQUEST,
    REVOKED,
    TYPE_NOT_ENABLED,
    FORBIDDEN,
    CODE_INVALID,
    TOO_LARGE,

    // Temporary
    RATE_LIMITED,
    SERVER,
    NETWORK,

    // A success answer that breaks the expected response shape.
    INVALID_RESPONSE,
    ;

    /**
     * Only these three are transient. INVALID_RESPONSE counts as permanent.
     */
    val transient: Boolean get() = this == RATE_LIMITED || this == SERVER || this == NETWORK
}
