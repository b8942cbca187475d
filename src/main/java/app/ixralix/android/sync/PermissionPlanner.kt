package app.ixralix.android.sync

/**
 * Works out which Health Connect permissions are missing.
 * The background-read permission is only asked for when that feature is available.
 */
object PermissionPlanner {
    /**
     * Checks type permissions only, ignoring the background one, so this can be true while
     * missing() is non-empty.
     */
    fun missing(enabled: Set<HealthType>, granted: Set<String>, backgroundFeatureAvailable: Boolean): Set<String> {
        val wanted = enabled.map { it.permission }.toMutableSet()
        if (backgroundFeatureAvailable) wanted.add(BACKGROUND_READ_PERMISSION)
        return wanted - granted
    }

    fun typesComplete(enabled: Set<HealthType>, granted: Set<String>): Boolean =
        enabled.all { it.permission in granted }
}
