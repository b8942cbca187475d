/*
 * Issues one GET over HttpURLConnection, leaving redirects unfollowed so a 3xx reaches the caller,
 * and returns status, headers and body stream as a FetchResponse.
 */
package app.ixralix.android.download

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Production HTTP transport: HttpURLConnection. */
class HttpUrlConnectionFetch : HttpFetch {
    @Throws(IOException::class)
    override fun get(url: String, headers: Map<String, String>): FetchResponse {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false   // redirects are reported, never followed
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 120_000
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        val status = conn.responseCode
        val body: InputStream = if (status in 200..299) {
            conn.inputStream
        } else {
            // Error responses may carry no body; an empty stream keeps the body non-null.
            conn.errorStream ?: ByteArrayInputStream(ByteArray(0))
        }
        // The status line sits under a null key and is dropped; repeated headers keep only their
        // first value.
        val headerMap = conn.headerFields
            .filterKeys { it != null }
            .mapValues { it.value.firstOrNull().orEmpty() }
        return FetchResponse(status, headerMap, body)
    }
}
