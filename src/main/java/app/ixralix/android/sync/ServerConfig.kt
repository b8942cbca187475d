/*
 * Settings from start: enabled health types, optional server time and recent-window days.
 */
package app.ixralix.android.sync

data class ServerConfig(
  val enabledTypes: Set<HealthType>,
  val serverTime: String?,
  val recentWindowDays: Int,
)
