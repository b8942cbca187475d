package app.ixralix.android.sync

/** Outcome of the most recent sync attempts. */
data class RunState(
  val lastAttemptAtMillis: Long?,
  val lastStatus: String?,
  val revokedNotice: Boolean,
  val lastSuccessAtMillis: Long? = null,
)
