package app.ixralix.android.sync

import app.ixralix.android.health.Availability
import java.util.concurrent.CancellationException

/**
 * Assembles the device presence assertion ([DeviceInfo]) from the
 * READ-ONLY inventory: Health Connect availability, the
 * background-grant state and the currently allowed types. Needs only
 * the health port plus the version [appVersion] and [androidSdk].
 * The ingredients for [from] are collected by [current].
 */
class DeviceInfoProvider(
    private val health: HealthReadPort,
    private val appVersion: String,
    private val androidSdk: Int,
) {
    /**
     * Pure assembly: combines a probe result ([availability]) with the
     * ALREADY FETCHED grant set ([granted]).
     *
     * [HealthType] is filtered in enum order → a stable order.
     */
    fun from(availability: Availability, granted: Set<String>): DeviceInfo {
        // Short-circuits: the background feature is only probed when Health Connect is available.
        val background =
            if (availability != Availability.AVAILABLE || !health.backgroundFeatureAvailable()) {
                BackgroundRead.UNSUPPORTED
            } else if (BACKGROUND_READ_PERMISSION in granted) {
                BackgroundRead.GRANTED
            } else {
                BackgroundRead.NOT_GRANTED
            }
        // When Health Connect isn't available, the grant set is empty, so grantedTypes is empty
        // too.
        return DeviceInfo(
            appVersion = appVersion,
            androidSdk = androidSdk,
            healthConnect = availability.wire,
            backgroundRead = background,
            grantedTypes = HealthType.entries.filter { it.permission in granted },
        )
    }

    /** Collects the inventory from the health port and assembles it.
     *  Grants are only queried when Health Connect is available. */
    suspend fun current(): DeviceInfo {
        val availability = health.availability()
        // The grant query is skipped entirely unless the probe says AVAILABLE, so a missing
        // provider never reaches it.
        val granted = if (availability == Availability.AVAILABLE) grantedOrEmpty(health) else emptySet()
        return from(availability, granted)
    }

    companion object {
        /**
         * Permission probing can throw. The inventory path must deliver a
         * degraded DeviceInfo instead of killing its collector — so the
         * failure is folded to the empty grant set. CancellationException
         * is rethrown.
         */
        suspend fun grantedOrEmpty(health: HealthReadPort): Set<String> =
            try {
                health.grantedPermissions()
            } catch (failure: CancellationException) {
                // Coroutine cancellation uses this exception type. Without this rethrow, the
                // generic catch below would swallow cancellation and return an empty set.
                throw failure
            } catch (_: Exception) {
                // Any other failure counts as "nothing granted", and the background state becomes
                // NOT_GRANTED.
                emptySet()
            }
    }
}
