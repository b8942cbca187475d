package app.ixralix.android.sync

import java.time.Instant

/**
 * Blutdruck-Eintrag mit systolischem und diastolischem Wert; `offsetSeconds` ist der
 * Zeitzonen-Offset des Messmoments. [bodyPosition] und [location] sind optional.
 */
data class BloodPressureEntry(
    override val meta: EntryMeta,
    val time: Instant,
    val offsetSeconds: Int?,
    val systolic: Double,
    val diastolic: Double,
    val bodyPosition: Int?,
    val location: Int?,
) : SyncEntry {
    /**
     * Fixed getter, not a constructor property, so type stays out of equals and copy.
     */
    override val type: HealthType
        get() = HealthType.BLOOD_PRESSURE
}
