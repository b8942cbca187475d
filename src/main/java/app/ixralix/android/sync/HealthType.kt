package app.ixralix.android.sync

/**
 * The Health Connect types known to this app, with their wire name and
 * read permission.
 */
enum class HealthType(val wire: String, val permission: String) {
    /**
     * Declaration order is the order of DeviceInfo.grantedTypes. The wire names are sent to the
     * server, so renaming one changes what it receives.
     */
    STEPS("steps", "android.permission.health.READ_STEPS"),
    SLEEP("sleep", "android.permission.health.READ_SLEEP"),
    WEIGHT("weight", "android.permission.health.READ_WEIGHT"),
    BLOOD_PRESSURE("blood_pressure", "android.permission.health.READ_BLOOD_PRESSURE"),
    OXYGEN_SATURATION("oxygen_saturation", "android.permission.health.READ_OXYGEN_SATURATION"),
    HEIGHT("height", "android.permission.health.READ_HEIGHT"),
    DISTANCE("distance", "android.permission.health.READ_DISTANCE"),
    ACTIVE_CALORIES("active_calories", "android.permission.health.READ_ACTIVE_CALORIES_BURNED"),
    HEART_RATE("heart_rate", "android.permission.health.READ_HEART_RATE"),
    ;

    companion object {
        /** The reverse direction of [wire]; null for unknown values. */
        fun fromWire(value: String?): HealthType? = entries.firstOrNull { it.wire == value }
    }
}
