package app.ixralix.android.health

import android.content.pm.PackageManager
import java.time.LocalDateTime

/** Abstraction over Health Connect. */
interface HealthConnectPort {
  /**
   * Health Connect permission strings to compare with grantedPermissions().
   */
  val requiredPermissions: Set<String>

  fun availability(): Availability

  /**
   * Lets Java callers see the checked exception implementations may throw.
   */
  @Throws(PackageManager.NameNotFoundException::class)
  suspend fun grantedPermissions(): Set<String>

  /**
   * Per-day step totals with the package names of the data origins that
   * contributed to each day.
   */
  suspend fun aggregateStepsPerDay(start: LocalDateTime, end: LocalDateTime): List<DayBucket>

  /**
   * Resolves a package name of a Health Connect data origin to a
   * human-readable app label, or null when it can't be resolved on this device.
   */
  fun originLabel(packageName: String): String?
}
