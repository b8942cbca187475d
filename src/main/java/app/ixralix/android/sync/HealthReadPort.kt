package app.ixralix.android.sync

import android.content.pm.PackageManager
import app.ixralix.android.health.Availability

/**
 * Sync-specific read port on top of Health Connect.
 */
interface HealthReadPort {
    /**
     * Checked first: DeviceInfoProvider only queries grants and the background feature when this
     * returns AVAILABLE.
     */
    fun availability(): Availability

    /** Currently granted Health Connect permissions. */
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun grantedPermissions(): Set<String>

    /** The current changes token of a type. */
    suspend fun changesToken(type: HealthType): String

    /** All readable Health Connect entries of a type within [window].
     *  `complete == false` means the read was truncated. */
    suspend fun readEntries(type: HealthType, window: SyncWindow): EntriesRead

    /**
     * [token] is a changes token of [type], as returned by [changesToken]. The read is limited to
     * [window].
     */
    suspend fun readChanges(type: HealthType, token: String, window: SyncWindow): ChangesRead

    /** Per-day step values within [window]. */
    suspend fun readSteps(window: SyncWindow): List<StepsDayValue>

    /** Per-day totals of a health type within [window]. */
    suspend fun readDayTotals(type: HealthType, window: SyncWindow): List<DayTotal>

    /**
     * Streams heart-rate series within [window] page by page via [onPage].
     *
     * @return false if a read error occurred
     */
    suspend fun readHeartRate(
        window: SyncWindow,
        onPage: suspend (List<HeartRateSeries>) -> Boolean,
    ): Boolean

    /** Whether reading in the background is available on this device. */
    fun backgroundFeatureAvailable(): Boolean
}
