package app.ixralix.android.sync

/**
 * The client's factual availability: app and SDK version, Health Connect
 * availability, the background-read state and the currently granted types.
 */
data class DeviceInfo(
    val appVersion: String,
    val androidSdk: Int,
    /** [Availability.wire] — wire-stable. */
    val healthConnect: String,
    /** `UNSUPPORTED` when Health Connect is unavailable or lacks the
     *  background feature; otherwise derived from the grant of
     *  `READ_HEALTH_DATA_IN_BACKGROUND`. */
    val backgroundRead: BackgroundRead,
    /** The Health Connect types whose read permission is granted. */
    val grantedTypes: List<HealthType>,
)
