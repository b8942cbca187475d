package app.ixralix.android.sync

import kotlin.jvm.internal.Ref

internal suspend fun SyncEngine.sendHeartRateBatch(
    batch: List<HeartRateEntry>,
    token: String,
    runId: String,
    failure: Ref.ObjectRef<SyncEngine.TypeResult?>,
): Boolean {
    val r = sendRecords(token, runId, HealthType.HEART_RATE, batch)
    // A non-null result means the send failed; keep it for the caller.
    if (r != null) failure.element = r
    return r == null
}
