/*
 * Each call suspends and takes the token and a run id; start yields ServerConfig, the write calls
 * yield WriteStats, and reconcile yields ReconcileResult, all wrapped in ApiResult.
 */
package app.ixralix.android.sync

/** The device API contract. Every call carries the connection token. */
interface SyncApi {
  suspend fun start(
    token: String,
    runId: String,
    trigger: SyncTrigger,
    deviceInfo: DeviceInfo?,
  ): ApiResult<ServerConfig>

  suspend fun days(
    token: String,
    runId: String,
    type: HealthType,
    window: SyncWindow,
    days: List<DayPayload>,
  ): ApiResult<WriteStats>

  suspend fun records(
    token: String,
    runId: String,
    type: HealthType,
    entries: List<SyncEntry>,
  ): ApiResult<WriteStats>

  suspend fun delete(
    token: String,
    runId: String,
    type: HealthType,
    ids: List<String>,
  ): ApiResult<WriteStats>

  /**
   * The window is nullable only here, while days requires one.
   */
  suspend fun reconcile(
    token: String,
    runId: String,
    type: HealthType,
    window: SyncWindow?,
    keep: List<KeepRef>,
  ): ApiResult<ReconcileResult>

  /**
   * Sends the overall status, an optional error code and one status per type.
   */
  suspend fun finish(
    token: String,
    runId: String,
    status: RunStatus,
    errorCode: String?,
    types: Map<HealthType, TypeStatus>,
  ): ApiResult<Unit>
}
