package app.ixralix.android.web

/**
 * The WebView/handler boundary for [LoadRecoveryController], which is otherwise
 * a pure state machine driven by callbacks. Binding these methods to a real
 * `WebView`, a `Handler`, and the recovery overlay is plain wiring, so the
 * machine stays unit-testable on the plain JVM.
 */
interface RecoveryHost {
    /** Load [url]. */
    fun loadUrl(url: String)

    /** Cancel the pending delayed retry, if any. */
    fun cancelScheduledRetry()

    /** Arm one retry timer; call [LoadRecoveryController.onRetryTimer] on fire. */
    fun scheduleRetry(delayMs: Long)

    /** Render the given recovery state. */
    fun showRecovery(view: RecoveryView)
}
