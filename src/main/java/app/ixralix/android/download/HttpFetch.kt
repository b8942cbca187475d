package app.ixralix.android.download

import java.io.IOException

/**
 * Transport seam for download requests: issues a GET for the given URL with
 * the given headers and reports status, headers and body.
 */
interface HttpFetch {
    /**
     * Transport errors surface as IOException; the caller must close the returned response.
     */
    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, String>): FetchResponse
}
