package app.ixralix.android.sync

/** True for the day-aggregate types whose records are per-day totals. */
fun HealthType.isDayTotal(): Boolean =
    this == HealthType.STEPS || this == HealthType.DISTANCE || this == HealthType.ACTIVE_CALORIES

/** The permission for reading Health Connect data in the background. */
const val BACKGROUND_READ_PERMISSION = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
