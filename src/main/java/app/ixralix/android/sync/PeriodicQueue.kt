package app.ixralix.android.sync

/** Where periodic jobs are queued, under a unique name. */
fun interface PeriodicQueue {
    /**
     * The name identifies the job, and policy decides whether an already queued job is replaced.
     */
    fun enqueueUnique(name: String, spec: PeriodicSpec, policy: PeriodicPolicy)
}
