/*
 * Wraps a call's value or a Failure, which as ApiResult<Nothing> fits every result type.
 */
package app.ixralix.android.sync

/** Ergebnis eines API-Aufrufs — Fehler kommen typisiert. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    data class Failure(
        val kind: FailureKind,
        val code: String? = null,
        val retryAfterSeconds: Int? = null,
    ) : ApiResult<Nothing>
}
