package app.ixralix.android.sync

/** The result of one reconcile pass. */
data class ReconcileResult(val missing: List<KeepRef> = emptyList())
