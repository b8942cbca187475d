/*
 * Bundles an HTTP status, headers and body stream; closing it closes the body.
 */
package app.ixralix.android.download

import java.io.IOException
import java.io.InputStream

/** Minimal response: status, headers, and a streaming body. */
class FetchResponse(
    val status: Int,
    private val headers: Map<String, String>,
    val body: InputStream,
) : AutoCloseable {
    /**
     * Matches names case-insensitively; null when absent.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    @Throws(IOException::class)
    override fun close() = body.close()
}
