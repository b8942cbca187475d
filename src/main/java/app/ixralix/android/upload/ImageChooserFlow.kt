package app.ixralix.android.upload

import java.io.File

/**
 * The upload state machine behind `WebChromeClient.onShowFileChooser`. It
 * never touches Android storage, intents, `Uri`, or `Handler`; all of that is
 * injected through [ChooserHost] and [CaptureFileStore], so every path answers
 * the callback exactly once and can be unit-tested on the JVM.
 *
 * This class owns the pending callback and is the only code that ever calls
 * it. A second intercept while one is pending cancels the first with `null`.
 */
class ImageChooserFlow<U>(
    private val host: ChooserHost<U>,
    private val captures: CaptureFileStore,
    private val cleanupDelayMillis: Long = DEFAULT_CLEANUP_DELAY_MILLIS,
) {
    private enum class Stage { OPTIONS, PICKER, CAMERA }

    private class Pending<U>(
        val result: OneShot<List<U>?>,
        val kind: FileChooserPolicy.Kind,
    ) {
        // Starts at the source sheet; onShow moves it on where the sheet is skipped.
        var stage: Stage = Stage.OPTIONS
        var captureFile: File? = null
        var captureUri: U? = null
    }

    private var pending: Pending<U>? = null

    /** Whether a `filePathCallback` is currently awaiting an answer. */
    val isPending: Boolean get() = pending != null

    /**
     * WebView fired `onShowFileChooser`. Any still-pending request is
     * cancelled with `null` first.
     *
     * @param pageUrl the page's current URL; `null` or blank fails closed.
     * @return always `true`: the callback is owned by this flow from here on,
     *   and a refused request has already been answered with `null`.
     */
    fun onShow(
        pageUrl: String?,
        allowedBase: String,
        singleOpen: Boolean,
        acceptTypes: List<String>,
        captureRequested: Boolean = false,
        callback: (List<U>?) -> Unit,
    ): Boolean {
        // Answering the old request first keeps at most one pending callback. Its capture file is
        // discarded before the new request is decided.
        cancelPending()
        // Create before policy so every refused path still consumes this
        // exact callback exactly once.
        val oneShot = OneShot(callback)
        // Policy is decided before any chooser surface opens, so nothing
        // opens when the request is refused.
        val decision = FileChooserPolicy.decide(
            pageUrl = pageUrl,
            allowedBase = allowedBase,
            singleOpen = singleOpen,
            acceptTypes = acceptTypes,
            captureRequested = captureRequested,
        )
        if (decision !is FileChooserPolicy.Decision.Allow) {
            oneShot.complete(null)
            return true
        }
        // Pending is stored before any host call, so a sheet, picker or camera result that the
        // host delivers during that call still finds this request.
        val p = Pending(oneShot, decision.kind)
        pending = p
        when (decision.kind) {
            // The profile photo gets the source sheet (with the camera option)
            // when a camera is available.
            FileChooserPolicy.Kind.PROFILE_PHOTO ->
                if (host.cameraAvailable()) {
                    host.showOptions(cameraAvailable = true)
                } else {
                    // Without a camera, go straight to the picker.
                    p.stage = Stage.PICKER
                    host.launchPicker(null)
                }

            // Documents get the picker limited to the accepted document types.
            FileChooserPolicy.Kind.DOCUMENT_FILE -> {
                p.stage = Stage.PICKER
                host.launchPicker(FileChooserPolicy.documentPickerMimeTypes(acceptTypes))
            }

            FileChooserPolicy.Kind.DOCUMENT_CAMERA -> {
                if (host.cameraAvailable()) startCamera(p)
                else {
                    // No camera: tell the user to choose a file instead and cancel.
                    host.show(ChooserMessage.CAMERA_UNAVAILABLE_USE_FILE)
                    // finish clears pending again, so this request never stays pending after the
                    // early cancel.
                    finish(p, null)
                }
            }
        }
        return true
    }

    /** The user chose from the source sheet. An option callback for a request
     *  that is no longer in the OPTIONS stage is a stale duplicate and is
     *  ignored. */
    fun onOptionChosen(choice: ChooserChoice) {
        val p = pending ?: return
        if (p.stage != Stage.OPTIONS) return
        when (choice) {
            ChooserChoice.GALLERY -> {
                p.stage = Stage.PICKER
                host.launchPicker(null)
            }

            ChooserChoice.CAMERA -> startCamera(p)
        }
    }

    /** The sheet was dismissed without a choice: a legal cancellation,
     *  answered `null`. */
    fun onOptionsCancelled() {
        val p = pending ?: return
        if (p.stage == Stage.OPTIONS) finish(p, null)
    }

    /** The picker returned. `null` = cancelled; every non-null URI is checked
     *  by the host before it is handed over. */
    fun onPickerResult(uri: U?) {
        val p = pending
        if (p == null || p.stage != Stage.PICKER) {
            // No request owns this result: clean up capture files instead of
            // leaking them.
            captures.cleanup()
            return
        }
        if (uri == null) {
            finish(p, null)
            return
        }
        if (!host.isAcceptable(uri)) {
            // Never hand over a URI that won't read back.
            host.show(ChooserMessage.FILE_UNREADABLE)
            finish(p, null)
            return
        }
        finish(p, listOf(uri))
    }

    /** The camera returned. Success alone is not enough: only a capture file
     *  that exists and is non-empty is handed over, and the host is asked to
     *  clean it up after [cleanupDelayMillis]. */
    fun onCameraResult(success: Boolean) {
        val p = pending
        if (p == null || p.stage != Stage.CAMERA) {
            // Orphan capture result: own nothing, discard.
            captures.discardUnhandedOver()
            return
        }
        val file = p.captureFile
        val uri = p.captureUri
        // A failed or incomplete capture still answers the callback. A file that was already
        // created is discarded rather than kept.
        if (!success || file == null || uri == null) {
            file?.let { captures.discard(it) }
            finish(p, null)
            return
        }
        if (!file.exists() || file.length() == 0L) {
            // An empty or missing capture is reported and cancelled.
            captures.discard(file)
            host.show(ChooserMessage.CAPTURE_FAILED)
            finish(p, null)
            return
        }
        // Mark the file as handed over so it is not deleted mid-upload,
        // deliver it, and let the host clean it up later.
        captures.markHandedOver(file)
        // Cleared so that no discard path keyed on captureFile can delete the file that was just
        // delivered.
        p.captureFile = null
        finish(p, listOf(uri))
        // Cleanup is scheduled only after the callback has the URI. The delay gives the upload
        // time to read the file.
        host.scheduleCleanup(cleanupDelayMillis)
    }

    /** A request pending across onDestroy is cancelled and its capture file
     *  discarded. */
    fun onDestroy() = cancelPending()

    private fun startCamera(p: Pending<U>) {
        // A failed create leaves nothing on disk, so cameraFailed gets no file to discard.
        val file = try {
            captures.create()
        } catch (e: Exception) {
            cameraFailed(p, null)
            return
        }
        // A file without a URI is a camera failure too.
        val uri = try {
            host.uriFor(file) ?: return cameraFailed(p, file)
        } catch (e: Exception) {
            cameraFailed(p, file)
            return
        }
        // The request enters CAMERA before launch, so a camera result that arrives early still
        // matches the stage check in onCameraResult.
        p.captureFile = file
        p.captureUri = uri
        p.stage = Stage.CAMERA
        val launched = try {
            host.launchCamera(uri)
        } catch (e: Exception) {
            // A throwing launch is handled like a refused one.
            false
        }
        if (!launched) {
            // The references are dropped before the discard so the file is never reached again
            // through p if the request returns to the sheet.
            p.captureFile = null
            p.captureUri = null
            cameraFailed(p, file)
        }
    }

    private fun cameraFailed(p: Pending<U>, file: File?) {
        file?.let { captures.discard(it) }
        if (p.kind == FileChooserPolicy.Kind.DOCUMENT_CAMERA) {
            // A camera-only request has no sheet to return to: tell the user
            // to choose a file instead and cancel.
            host.show(ChooserMessage.CAMERA_UNAVAILABLE_USE_FILE)
            finish(p, null)
            return
        }
        // The camera errored; the source sheet is still a legal affordance.
        host.show(ChooserMessage.CAMERA_UNAVAILABLE)
        // Back in OPTIONS, onOptionChosen and onOptionsCancelled accept the sheet's answer again.
        // The camera option is not offered this time.
        p.stage = Stage.OPTIONS
        host.showOptions(cameraAvailable = false)
    }

    private fun finish(p: Pending<U>, value: List<U>?) {
        // The identity check stops a stale request from clearing a newer pending one.
        if (pending === p) pending = null
        // The sheet is dismissed on every answer, including paths that never showed it.
        host.dismissOptions()
        // The callback runs last, after pending is cleared. A callback that immediately opens a
        // new chooser then starts from a clean state.
        p.result.complete(value)
    }

    private fun cancelPending() {
        val p = pending ?: return
        // After handover captureFile is already null, so a delivered file is never discarded here.
        p.captureFile?.let { captures.discard(it) }
        p.captureFile = null
        finish(p, null)
    }

    /**
     * The default delay of 605_000 ms is 10 minutes 5 seconds.
     */
    companion object {
        // How long the host waits before cleaning up a handed-over capture file.
        const val DEFAULT_CLEANUP_DELAY_MILLIS = 605_000L
    }
}
