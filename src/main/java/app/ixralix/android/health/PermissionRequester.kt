package app.ixralix.android.health

/** Bridges a permission request to the platform UI. */
interface PermissionRequester {
  /** Requests [permissions] and returns the granted set. */
  suspend fun request(permissions: Set<String>): Set<String>
}
