package app.ixralix.android.upload

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the capture files handed to the camera: every create is an
 * `aufnahme-*.jpg` in [dir], so only those (and legacy `profilbild-*.jpg`
 * files) are ever cleaned up there.
 *
 * Each file is tracked as either created or handed over:
 *
 * - a created file that was never handed over is reclaimed after [staleMillis];
 * - a handed-over file is reclaimed [graceMillis] after the hand-over;
 * - a file that is not registered at all is reclaimed on the next cleanup.
 */
class CaptureFileStore(
	private val dir: File,
	private val clock: () -> Long = System::currentTimeMillis,
	private val graceMillis: Long = 10 * 60 * 1000L,
	private val staleMillis: Long = 30 * 60 * 1000L,
) {
	private sealed interface State {
		data class Created(val at: Long) : State
		data class HandedOver(val at: Long) : State
	}

	/**
	 * Registrations are keyed by file name alone, which is enough because every tracked file lives
	 * in dir.
	 */
	private val known = ConcurrentHashMap<String, State>()

	/**
	 * A fresh output file, registered as created. Expired files in the
	 * directory are cleaned up first.
	 */
	@Throws(IOException::class)
	fun create(): File {
		dir.mkdirs()
		// Cleanup runs before the new file exists, so the fresh file is never swept as
		// unregistered before it is recorded.
		cleanup()
		return File.createTempFile(PREFIX, SUFFIX, dir)
			.also { known[it.name] = State.Created(clock()) }
	}

	/** The callback ran; the file now belongs to the WebView. */
	fun markHandedOver(file: File) {
		known[file.name] = State.HandedOver(clock())
	}

	/** Cancelled, failed, or crashed before anything took it. */
	fun discard(file: File) {
		known.remove(file.name)
		if (isOwn(file)) file.delete()
	}

	/**
	 * Deletes the directory's own files whose registration has expired or
	 * that were never registered. Returns the number removed.
	 */
	fun cleanup(): Int {
		val now = clock()
		var removed = 0
		for (file in dir.listFiles().orEmpty()) {
			if (!isOwn(file)) continue
			// With the defaults, a file handed over at t is kept until a cleanup at or after t +
			// 600000 ms, and one only created until t + 1800000 ms.
			val expired = when (val state = known[file.name]) {
				is State.HandedOver -> now - state.at >= graceMillis
				is State.Created -> now - state.at >= staleMillis
				null -> true // never registered by this store
			}
			if (!expired) continue
			// The registration is dropped even if delete fails; the file then counts as
			// unregistered and is retried on the next cleanup.
			known.remove(file.name)
			if (file.delete()) removed++
		}
		return removed
	}

	/**
	 * Deletes every own file that has not been handed over, whatever its age.
	 * Returns the number removed.
	 */
	fun discardUnhandedOver(): Int {
		var removed = 0
		for (file in dir.listFiles().orEmpty()) {
			if (!isOwn(file)) continue
			// Handed-over files stay whatever their age; unregistered files go too.
			if (known[file.name] is State.HandedOver) continue
			known.remove(file.name)
			if (file.delete()) removed++
		}
		return removed
	}

	/**
	 * isFile keeps a directory with a matching name from being treated as a capture file.
	 */
	private fun isOwn(file: File): Boolean =
		file.isFile && (file.name.startsWith(PREFIX) ||
			file.name.startsWith(LEGACY_PREFIX)) &&
			file.name.endsWith(SUFFIX)

	companion object {
		const val PREFIX = "aufnahme-"
		const val SUFFIX = ".jpg"
		/** Capture files named before the current prefix. */
		const val LEGACY_PREFIX = "profilbild-"
	}
}
