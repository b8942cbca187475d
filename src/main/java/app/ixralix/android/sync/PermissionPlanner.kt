package app.ixralix.android.sync

/**
 * Računa koja Health Connect dopuštenja nedostaju.
 * Dopuštenje za čitanje u pozadini traži se samo ako je ta mogućnost dostupna.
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
