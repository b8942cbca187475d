package app.ixralix.android.download

import app.ixralix.android.web.OriginPolicy
import java.net.URLDecoder

/**
 * Pure policy: which downloads to accept, safe names/types, PDF sniffing.
 * No Android types.
 */
object DownloadPolicy {

    /** Hard cap (bytes) for downloads we will save. */
    const val MAX_BYTES: Long = 50L * 1024 * 1024

    /**
     * Lowercase type/subtype from token characters only, with the type capped at 61 chars and the
     * subtype at 81; spaces, quotes or uppercase fail the match.
     */
    private val SAFE_MIME = Regex("^[a-z0-9][a-z0-9!#\$&^_.+-]{0,60}/[a-z0-9][a-z0-9!#\$&^_.+-]{0,80}$")

    /** True iff [url] is non-blank and same-origin with [allowedBase]. */
    fun isAllowedUrl(url: String?, allowedBase: String): Boolean {
        if (url.isNullOrBlank()) return false
        return OriginPolicy.isSameOrigin(url, allowedBase)
    }

    /** Normalizes a server content type to something safe & non-dangerous ("" → octet-stream). */
    fun mimeType(contentType: String?): String {
        // Parameters are dropped before matching, so "Text/HTML; charset=utf-8" becomes
        // "text/html".
        val base = contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        return if (SAFE_MIME.matches(base)) base else "application/octet-stream"
    }

    /** Sanitized download filename: from Content-Disposition, else a safe default; .pdf forced for PDFs. */
    fun fileName(contentDisposition: String?, mimeType: String): String {
        // The RFC 5987 filename* form wins over plain filename; if percent-decoding fails, the
        // plain form is used.
        val raw = contentDisposition?.let { cd ->
            DISPOSITION_STAR.find(cd)?.groupValues?.get(1)
                ?.let { runCatching { URLDecoder.decode(it.trim(), "UTF-8") }.getOrNull() }
                ?: DISPOSITION_PLAIN.find(cd)?.groupValues?.get(1)?.trim()
        }
        // Directory parts for both separators are dropped, so "../../x.pdf" yields "x.pdf".
        val base = raw?.substringAfterLast('/')?.substringAfterLast('\\') ?: "ixralix-download"
        val cleaned = base.replace(Regex("[^A-Za-z0-9._-]"), "-")
            .replace(Regex("-{2,}"), "-")
            .trim('-', '.')
            .take(80)
            .ifEmpty { "ixralix-download" }
        // For example, "report.txt" becomes "report.pdf" and "report" becomes "report.pdf".
        return if (mimeType == "application/pdf" && !cleaned.endsWith(".pdf", ignoreCase = true)) {
            cleaned.substringBeforeLast('.', cleaned) + ".pdf"
        } else cleaned
    }

    /** True iff the first bytes are a PDF signature (defense in depth beyond the Content-Type). */
    fun looksLikePdf(firstBytes: ByteArray): Boolean =
        firstBytes.size >= 5 && String(firstBytes, 0, 5, Charsets.ISO_8859_1) == "%PDF-"

    private val DISPOSITION_STAR = Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)'[^']*'([^;]+)""")
    private val DISPOSITION_PLAIN = Regex("""filename\s*=\s*"?([^";]+)"?""")
}
