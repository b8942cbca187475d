package app.ixralix.android.sync

/**
 * The generated equals and hashCode still compare token; only toString leaves it out.
 */
data class StoredConnection(
  val token: String,
  val connectionId: String,
  val accountHint: String,
  val pairedAtMillis: Long,
) {
  // The token is a bearer credential, so toString leaves it out.
  override fun toString() = "StoredConnection(connectionId=$connectionId)"
}
