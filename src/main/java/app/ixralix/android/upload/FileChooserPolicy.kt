package app.ixralix.android.upload

import app.ixralix.android.web.OriginPolicy
import java.net.URI
import java.util.Locale

/**
 * Which file chooser a page gets, and whether that page may have one at all.
 *
 * Only the profile-photo page and the document page on the allowed origin
 * may open a chooser, and only while the page reports a single open. The
 * profile-photo page accepts images only. The document page accepts the
 * document types, or images only when a camera capture is requested.
 */
object FileChooserPolicy {
	/** Profile-photo only, no document capture. */
	const val PROFILE_PHOTO_PAGE_PATH = "/onboarding/about-you"
	const val DOCUMENTS_PAGE_PATH = "/documents"

	private val ALLOWED_MIME_TYPES = setOf(
		"application/pdf",
		"image/jpeg",
		"image/png",
		"image/heic",
		"image/heif",
		"image/webp",
	)

	private val ALLOWED_EXTENSIONS = setOf(
		".pdf",
		".jpg",
		".jpeg",
		".png",
		".heic",
		".heif",
		".webp",
	)

	private const val ALL_IMAGES = "image/*"

	private val IMAGE_MIME_TYPES = ALLOWED_MIME_TYPES.filterTo(mutableSetOf()) {
		it.startsWith("image/")
	} + ALL_IMAGES
	private val IMAGE_EXTENSIONS = ALLOWED_EXTENSIONS - ".pdf"

	private val DOCUMENT_MIME_TYPES = ALLOWED_MIME_TYPES + ALL_IMAGES
	private val DOCUMENT_EXTENSIONS = ALLOWED_EXTENSIONS

	sealed interface Decision {
		data class Allow(val kind: Kind) : Decision
		data class Deny(val reason: Denial) : Decision
	}

	enum class Denial {
		UNTRUSTED_ORIGIN,
		WRONG_PAGE,
		NOT_SINGLE_OPEN,
		NOT_IMAGE_ONLY,
		NOT_DOCUMENT_TYPES,
	}

	enum class Kind {
		PROFILE_PHOTO,
		DOCUMENT_FILE,
		DOCUMENT_CAMERA,
	}

	/**
	 * @param pageUrl current main-frame URL
	 * @param allowedBase the allowed origin
	 * @param singleOpen whether the page reports a single open
	 */
	fun decide(
		pageUrl: String?,
		allowedBase: String,
		singleOpen: Boolean,
		acceptTypes: List<String>,
		captureRequested: Boolean = false,
	): Decision {
		// Origin is checked before path, so a matching path on another origin is still denied as
		// UNTRUSTED_ORIGIN.
		if (!OriginPolicy.isSameOrigin(pageUrl, allowedBase)) {
			return Decision.Deny(Denial.UNTRUSTED_ORIGIN)
		}
		val path = pathOf(pageUrl)
		// pathOf trims trailing slashes and URI.path excludes query and fragment, so
		// "/documents/?a=1" matches but "/documents/x" does not.
		if (path != PROFILE_PHOTO_PAGE_PATH && path != DOCUMENTS_PAGE_PATH) {
			return Decision.Deny(Denial.WRONG_PAGE)
		}
		if (!singleOpen) {
			return Decision.Deny(Denial.NOT_SINGLE_OPEN)
		}
		// On the profile-photo page a capture request changes nothing; only the image-only check
		// applies.
		return if (path == PROFILE_PHOTO_PAGE_PATH) {
			if (isImageOnly(acceptTypes)) Decision.Allow(Kind.PROFILE_PHOTO)
			else Decision.Deny(Denial.NOT_IMAGE_ONLY)
		} else if (captureRequested) {
			// A capture request on the document page is allowed for images only.
			if (isImageOnly(acceptTypes)) Decision.Allow(Kind.DOCUMENT_CAMERA)
			else Decision.Deny(Denial.NOT_IMAGE_ONLY)
		} else {
			if (isDocumentTypesOnly(acceptTypes)) Decision.Allow(Kind.DOCUMENT_FILE)
			else Decision.Deny(Denial.NOT_DOCUMENT_TYPES)
		}
	}

	/** Empty or anything outside the image allowlist is not image-only. */
	fun isImageOnly(acceptTypes: List<String>): Boolean {
		// Entries are split on commas, trimmed and lowercased: ["IMAGE/JPEG, .PNG"] becomes
		// ["image/jpeg", ".png"].
		val entries = entriesOf(acceptTypes)
		// Denies an empty list and one like [""] or [" , "] that yields no entries.
		if (entries.isEmpty()) return false
		return entries.all { it in IMAGE_MIME_TYPES || it in IMAGE_EXTENSIONS }
	}

	/** Empty or anything outside the document allowlist is not document-only. */
	fun isDocumentTypesOnly(acceptTypes: List<String>): Boolean {
		val entries = entriesOf(acceptTypes)
		if (entries.isEmpty()) return false
		return entries.all { it in DOCUMENT_MIME_TYPES || it in DOCUMENT_EXTENSIONS }
	}

	/**
	 * MIME filters for the document picker, sorted: explicit MIME types pass
	 * through, extensions are mapped to the single MIME type they imply. If
	 * nothing maps, all allowed MIME types are used.
	 */
	fun documentPickerMimeTypes(acceptTypes: List<String>): List<String> =
		entriesOf(acceptTypes)
			.mapNotNull {
				// Unknown entries are dropped; ".jpg" and ".jpeg" collapse into one image/jpeg.
				// [".JPG", "application/pdf"] gives ["application/pdf", "image/jpeg"].
				when {
					it in DOCUMENT_MIME_TYPES -> it
					else -> EXTENSION_TO_MIME[it]
				}
			}
			.toSet()
			.ifEmpty { ALLOWED_MIME_TYPES }
			.sorted()

	private val EXTENSION_TO_MIME = mapOf(
		".pdf" to "application/pdf",
		".jpg" to "image/jpeg",
		".jpeg" to "image/jpeg",
		".png" to "image/png",
		".heic" to "image/heic",
		".heif" to "image/heif",
		".webp" to "image/webp",
	)

	private fun entriesOf(acceptTypes: List<String>): List<String> =
		acceptTypes.flatMap { it.split(',') }
			.map { it.trim().lowercase(Locale.ROOT) }
			.filter { it.isNotEmpty() }

	/**
	 * URI(null) and malformed URLs throw, giving a null path and so WRONG_PAGE.
	 */
	private fun pathOf(url: String?): String? = try {
		// A trailing slash does not make a distinct path.
		URI(url).path?.trimEnd('/')
	} catch (e: Exception) {
		null
	}
}
