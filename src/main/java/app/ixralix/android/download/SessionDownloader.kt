/*
 * Downloads a URL into targetDir only after it passes the allowedBase check, first deleting files
 * older than an hour. The request goes through HttpFetch with optional Cookie and User-Agent
 * headers. Any 3xx, 401 or 403 maps to NOT_SIGNED_IN, 429 to RATE_LIMITED, and any other non-200
 * status to SERVER. The body streams into a temp file capped at DownloadPolicy.MAX_BYTES while its
 * first 8 bytes are kept for a PDF magic check. On success the temp file is renamed to "now-name"
 * and returned in Success.
 */
package app.ixralix.android.download

import app.ixralix.android.download.DownloadResult.Reason
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads a file into [targetDir], with the magic-byte + MIME + size checks enforced.
 * The HTTP transport goes through [HttpFetch]; the outcome is a [DownloadResult].
 */
class SessionDownloader(
    private val allowedBase: String,
    private val targetDir: File,
    private val fetch: HttpFetch = HttpUrlConnectionFetch(),
) {
    fun download(
        url: String,
        cookie: String?,
        userAgent: String?,
        now: Long = System.currentTimeMillis(),
    ): DownloadResult {
        if (!DownloadPolicy.isAllowedUrl(url, allowedBase)) return DownloadResult.Failure(Reason.NOT_ALLOWED)
        targetDir.mkdirs()
        // Runs before the request with the same now, so stale files are cleared even when the
        // download later fails.
        purgeOld(now)

        val headers = buildMap {
            put("Accept", "application/pdf,*/*")
            if (!cookie.isNullOrBlank()) put("Cookie", cookie)
            if (!userAgent.isNullOrBlank()) put("User-Agent", userAgent)
        }
        val resp = try {
            fetch.get(url, headers)
        } catch (_: IOException) {
            return DownloadResult.Failure(Reason.NETWORK)
        }
        resp.use { r ->
            when {
                r.status in 300..399 || r.status == 401 || r.status == 403 ->
                    return DownloadResult.Failure(Reason.NOT_SIGNED_IN)
                r.status == 429 -> return DownloadResult.Failure(Reason.RATE_LIMITED)
                r.status != 200 -> return DownloadResult.Failure(Reason.SERVER)
            }
            val mime = DownloadPolicy.mimeType(r.header("Content-Type"))
            val declaredLength = r.header("Content-Length")?.toLongOrNull()
            // A missing or non-numeric Content-Length skips this early rejection, but the byte
            // count in the read loop still enforces the cap.
            if (declaredLength != null && declaredLength > DownloadPolicy.MAX_BYTES) {
                return DownloadResult.Failure(Reason.TOO_LARGE)
            }
            val name = DownloadPolicy.fileName(r.header("Content-Disposition"), mime)

            // Stream to a temp file so we can verify the magic bytes before committing.
            val tmp = File(targetDir, "dl-$now.tmp")
            try {
                var written = 0L
                var head = ByteArray(0)
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = try {
                            r.body.read(buf)
                        } catch (_: IOException) {
                            return DownloadResult.Failure(Reason.NETWORK)
                        }
                        if (n < 0) break
                        // Collects at most 8 bytes across reads: a first read of 3 bytes adds 3,
                        // and a following read of 100 adds only 5.
                        if (head.size < 8) head += buf.copyOfRange(0, minOf(n, 8 - head.size))
                        written += n
                        // Checked before writing, so the temp file never holds more than
                        // MAX_BYTES; the finally block removes the partial file.
                        if (written > DownloadPolicy.MAX_BYTES) return DownloadResult.Failure(Reason.TOO_LARGE)
                        out.write(buf, 0, n)
                    }
                }

                // An empty body is always rejected, and the magic-byte check applies only when the
                // MIME type is application/pdf.
                val valid = written != 0L && (mime != "application/pdf" || DownloadPolicy.looksLikePdf(head))
                if (!valid) {
                    return DownloadResult.Failure(Reason.NOT_A_FILE)
                }

                // The now prefix keeps downloads that share a file name but start at different
                // milliseconds from overwriting each other.
                val dest = File(targetDir, "$now-$name")
                if (!tmp.renameTo(dest)) {
                    return DownloadResult.Failure(Reason.SERVER)
                }
                return DownloadResult.Success(dest, name, mime)
            } finally {
                // Leftover temp file on any path; after a successful rename it no longer exists.
                if (tmp.exists()) tmp.delete()
            }
        }
    }

    /**
     * Deletes every entry whose lastModified is more than 3,600,000 ms (one hour) before now,
     * including leftover temp files. A null listing deletes nothing.
     */
    private fun purgeOld(now: Long) {
        targetDir.listFiles()?.forEach { f ->
            if (now - f.lastModified() > 3_600_000L) f.delete()
        }
    }
}
