package app.ixralix.android.sync

/** Reine Catch-up-Entscheidung. */
object CatchUpPolicy {
    /** Mindestabstand zwischen zwei Catch-up-**Versuchen**. */
    const val MIN_ATTEMPT_GAP_MILLIS = 5 * 60 * 1000L

    /** Höchstalter des letzten erfolgreichen Laufs (65 min), bevor ein Catch-up fällig wird. */
    const val SUCCESS_MAX_AGE_MILLIS = 3_900_000L

    /** True, wenn ein Catch-up-Versuch fällig ist. */
    fun due(
        connected: Boolean,
        lastSuccessAtMillis: Long?,
        lastAttemptAtMillis: Long?,
        nowMillis: Long,
    ): Boolean {
        if (!connected) return false
        // Nach einem Versuch erst nach dem Mindestabstand erneut versuchen,
        // damit Fehlschläge nicht in schneller Folge wiederholt werden.
        if (lastAttemptAtMillis != null && nowMillis >= lastAttemptAtMillis &&
            nowMillis - lastAttemptAtMillis < MIN_ATTEMPT_GAP_MILLIS
        ) {
            // An attempt time later than now does not block, so a clock that was set back cannot
            // suppress catch-up.
            return false
        }
        // Due with no success yet, after a backwards clock jump, or more than 65 minutes after the
        // last success.
        return lastSuccessAtMillis == null ||
            nowMillis < lastSuccessAtMillis ||
            nowMillis - lastSuccessAtMillis > SUCCESS_MAX_AGE_MILLIS
    }
}
