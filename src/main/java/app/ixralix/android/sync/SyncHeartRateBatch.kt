/*
 * Sends one heart-rate batch via sendRecords; returns true on success, else stores the failing
 * result in failure.
 */
package app.ixralix.android.sync

import kotlin.jvm.internal.Ref

internal suspend fun SyncEngine.sendHeartRateBatch(
    batch: List<HeartRateEntry>,
    token: String,
    runId: String,
    failure: Ref.ObjectRef<SyncEngine.TypeResult?>,
): Boolean {
    val result = sendRecords(token, runId, HealthType.HEART_RATE, batch)
    if (result != null) failure.element = result
    return result == null
}
