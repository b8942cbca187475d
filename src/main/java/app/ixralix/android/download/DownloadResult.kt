/*
 * Represents a download attempt's outcome: a file with display name and MIME type, or a failure
 * tagged with one reason.
 */
package app.ixralix.android.download

import java.io.File

/** Outcome of a download attempt. */
sealed class DownloadResult {
    data class Success(val file: File, val displayName: String, val mimeType: String) : DownloadResult()
    data class Failure(val reason: Reason) : DownloadResult()

    enum class Reason { NOT_ALLOWED, NOT_SIGNED_IN, RATE_LIMITED, SERVER, NETWORK, TOO_LARGE, NOT_A_FILE }
}
