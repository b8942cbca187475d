package app.ixralix.android.web

/**
 * The main WebView's self-healing retry for main-frame load failures.
 *
 * No `webView`/`Handler`/`Looper` reference: every WebView action goes through
 * [RecoveryHost], so the policy is unit-testable on the plain JVM.
 *
 * Once the delay schedule is spent the run enters an explicit EXHAUSTED state.
 * Network recovery, resume and timers are inert there; only the manual retry
 * starts a fresh run.
 *
 * [onUnsafeFailure] cancels self-healing and offers the entry URL without ever
 * reloading the failed action.
 */
class LoadRecoveryController(
    private val host: RecoveryHost,
    private val entryUrl: String,
    private val delaysMs: List<Long> = RecoveryPolicy.RETRY_DELAYS_MS,
) {
    /**
     * The recovery phase. [EXHAUSTED] is explicit, not inferred from the
     * counters, because only the manual retry leaves it.
     */
    private enum class Phase { IDLE, ACTIVE, EXHAUSTED, ENTRY }

    private var attempts = 0
    private var loading = false

    /**
     * Whether a retry timer is armed with the host. Set by [advance], cleared
     * when it fires or is cancelled.
     */
    private var timerPending = false

    private var url: String? = null

    /**
     * Whether the controller is idle, retrying, exhausted, or offering the
     * entry URL after an unsafe failure.
     */
    private var phase = Phase.IDLE
    private var foreground = true

    /** True while the controller owns recovery state for [pendingTarget]. */
    val isActive: Boolean get() = phase != Phase.IDLE

    /** The attempts already spent on the current run. */
    val attemptsUsed: Int get() = attempts

    /**
     * The URL a retry would load: the failed URL while a run is active or
     * exhausted, the entry URL after an unsafe failure, else null.
     */
    fun pendingTarget(): String? = when (phase) {
        Phase.ACTIVE, Phase.EXHAUSTED -> url
        Phase.ENTRY -> entryUrl
        Phase.IDLE -> null
    }

    /**
     * A retryable main-frame failure was reported for [failedUrl]. Outside a
     * run it starts a fresh one; inside a run it counts only while a retry
     * load is in flight, and then arms the next delay.
     */
    fun onTransientFailure(failedUrl: String) {
        when (phase) {
            Phase.ACTIVE, Phase.EXHAUSTED -> {
                // Only a failure of an in-flight retry counts. Repeats while a timer waits are
                // ignored. EXHAUSTED is entered with loading false, so failures there are always
                // ignored.
                if (!loading) return
                loading = false
                url = failedUrl
            }
            Phase.ENTRY, Phase.IDLE -> {
                // A new run starts with the full budget on the URL that just failed.
                phase = Phase.ACTIVE
                url = failedUrl
                attempts = 0
                loading = false
            }
        }
        advance()
    }

    /** A main-frame failure after an action that must not be repeated: cancel
     *  self-healing, replay nothing, and offer the entry URL instead. */
    fun onUnsafeFailure() {
        // Any armed delayed retry must not later reload the failed action.
        host.cancelScheduledRetry()
        timerPending = false
        loading = false
        attempts = 0
        url = null
        phase = Phase.ENTRY
        host.showRecovery(RecoveryView.ACTION_NOT_REPEATED)
    }

    /**
     * A failure this controller does not retry: drop any run and hide the
     * overlay.
     */
    fun onOtherFailure() {
        if (phase != Phase.IDLE) reset()
    }

    /**
     * A navigation started while no retry load is in flight: the run is over.
     */
    fun onNavigationStarted() {
        // While loading, this navigation is the retry's own load, so the run continues.
        if (phase != Phase.IDLE && !loading) reset()
    }

    /** The page finished loading: recovery is over. */
    fun onLoadSucceeded() {
        if (phase != Phase.IDLE) reset()
    }

    /**
     * The armed delay elapsed: retry now if the app is in the foreground.
     */
    fun onRetryTimer() {
        // The timer is spent.
        timerPending = false
        // In the background the run waits; [onForeground] retries it.
        if (foreground) fireAttempt()
    }

    /**
     * A usable network came back: an active run retries at once, replacing
     * the pending delay. Inert from EXHAUSTED.
     */
    fun onNetworkRestored() {
        // fireAttempt cancels the armed delay, so the retry is not loaded twice.
        if (phase == Phase.ACTIVE && !loading && foreground) fireAttempt()
    }

    /**
     * The app came to the foreground: an active run retries now, without
     * waiting out another delay. From EXHAUSTED this is a no-op; only the
     * manual retry leaves it.
     */
    fun onForeground() {
        foreground = true
        if (phase == Phase.ACTIVE && !loading) fireAttempt()
    }

    /**
     * The app went to the background. The pending timer is cancelled and its
     * attempt is not consumed.
     */
    fun onBackground() {
        foreground = false
        // Only the timer is cancelled. attempts grows only in fireAttempt, so the budget is
        // untouched.
        if (timerPending) {
            timerPending = false
            host.cancelScheduledRetry()
        }
    }

    /**
     * A user retry. From ACTIVE it spends another attempt. From EXHAUSTED it
     * starts a fresh run on the failed URL (or the entry URL), from ENTRY on
     * the entry URL. Ignored while a load is in flight.
     */
    fun onUserRetry() {
        if (loading) return
        when (phase) {
            // One tap is one attempt.
            Phase.ACTIVE -> fireAttempt()
            // url is normally set in EXHAUSTED. The entry URL is only a fallback.
            Phase.EXHAUSTED -> startRun(url ?: entryUrl)
            Phase.ENTRY -> startRun(entryUrl)
            Phase.IDLE -> Unit
        }
    }

    /**
     * Begin a run from a fresh budget on [target], loading immediately. Any
     * pending timer is cancelled first.
     */
    private fun startRun(target: String) {
        host.cancelScheduledRetry()
        timerPending = false
        phase = Phase.ACTIVE
        url = target
        attempts = 0
        loading = true
        host.showRecovery(RecoveryView.RETRYING)
        host.loadUrl(target)
    }

    /** Arm the next delay, or, with the schedule spent, stop and show the
     *  manual-retry button. */
    private fun advance() {
        // Only one timer lives at a time.
        host.cancelScheduledRetry()
        timerPending = false
        // Example with three delays: attempts 0, 1 and 2 each arm a delay. After the third retry
        // fails, attempts is 3 and the run stops.
        if (attempts >= delaysMs.size) {
            phase = Phase.EXHAUSTED
            host.showRecovery(RecoveryView.FAILED)
            return
        }
        host.showRecovery(RecoveryView.RETRYING)
        // In the background nothing is armed; [onForeground] retries instead.
        if (foreground) {
            timerPending = true
            // delaysMs[attempts] is the wait before attempt number attempts + 1.
            host.scheduleRetry(delaysMs[attempts])
        }
    }

    /**
     * Load the failed URL now, if an active run is waiting with no load in
     * flight and budget remains.
     */
    private fun fireAttempt() {
        val target = url
        if (phase != Phase.ACTIVE || loading || target == null) return
        // This also caps user retries in ACTIVE at the size of the schedule.
        if (attempts >= delaysMs.size) return
        host.cancelScheduledRetry()
        timerPending = false
        // An attempt is counted when its load starts, not when it fails.
        attempts++
        loading = true
        host.showRecovery(RecoveryView.RETRYING)
        host.loadUrl(target)
    }

    /** Clear the whole run back to no-overlay, no-loading. */
    private fun reset() {
        // The pending retry is part of the run; a stale delayed load must not
        // survive it.
        host.cancelScheduledRetry()
        timerPending = false
        loading = false
        attempts = 0
        url = null
        phase = Phase.IDLE
        host.showRecovery(RecoveryView.HIDDEN)
    }
}
