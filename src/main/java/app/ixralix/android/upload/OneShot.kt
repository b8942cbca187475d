package app.ixralix.android.upload

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resolves exactly once: the first [complete] wins and forwards its value to
 * the [sink]; every later call is dropped. The image chooser represents
 * cancellation as a legal `null` completion, so the returned boolean tells the
 * caller whether this call was the one that settled it.
 * Pure (`java.util.concurrent`), no Android dependency, unit-testable on the JVM.
 */
class OneShot<T>(private val sink: (T) -> Unit) {
    private val done = AtomicBoolean(false)

    /** Whether a value, including cancellation-as-`null`, has reached the
     *  sink already. */
    val isDone: Boolean get() = done.get()

    fun complete(value: T): Boolean {
        // compareAndSet lets exactly one caller win, across threads too. Because done flips before
        // the sink runs, a re-entrant complete from inside the sink is dropped.
        if (!done.compareAndSet(false, true)) return false
        sink(value)
        return true
    }
}
