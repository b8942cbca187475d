/*
 * Runs one sync of health data from Health Connect to a server. `run` filters scheduled triggers
 * on background-read access and takes a non-blocking lock; `execute` then loads the stored
 * connection, reads availability and permissions, opens a run with `api.start` and walks the
 * enabled types. For each type, `syncType` does a full windowed pass when no changes token is
 * stored or the daily control pass is due, and otherwise drains change pages. Each `TypeResult` is
 * folded into a per-type status map that is sent with `api.finish`. `conclude` or `revoked` then
 * writes the outcome to `runState`; `changeState` holds per-connection, per-type changes tokens
 * that full passes replace and incremental passes advance.
 */
package app.ixralix.android.sync

import app.ixralix.android.health.Availability
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/**
 * Orchestrates one complete backfill and incremental sync run.
 *
 * Only one run may execute at a time.
 */
class SyncEngine(
    private val health: HealthReadPort,
    private val api: SyncApi,
    private val connections: ConnectionStore,
    private val runState: RunStateStore,
    private val deviceInfo: DeviceInfoProvider,
    private val now: () -> Instant,
    private val zone: () -> ZoneId,
    private val newRunId: () -> String,
    private val changeState: ChangeStateStore,
) {
    /**
     * Outcome of syncing one type. `execute` maps Done to OK and Failed to FAILED. NotEnabled adds
     * no status and drops the stored token. Revoked ends the whole run through `revoked` and skips
     * `api.finish`.
     */
    internal sealed interface TypeResult {
        data object Done : TypeResult
        /**
         * `transient` marks a failure worth retrying. After the first transient failure, `execute`
         * marks every later type FAILED without trying it, and `conclude` stores STATE_RETRY
         * instead of the status wire value.
         */
        data class Failed(val errorCode: String, val transient: Boolean) : TypeResult
        data object NotEnabled : TypeResult
        data object Revoked : TypeResult
    }

    companion object {
        /**
         * The STATE_* strings go into `runState.lastStatus` alongside `RunStatus.wire` values; the
         * ERROR_* strings are the codes sent to `api.finish` and returned in
         * `RunOutcome.Finished`.
         */
        const val STATE_RUNNING = "running"
        const val STATE_REVOKED = "revoked"
        const val STATE_RETRY = "retry"
        const val ERROR_HC_UNAVAILABLE = "hc_unavailable"
        const val ERROR_UNEXPECTED = "unexpected"
        const val ERROR_NETWORK = "network"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, the interval `controlDue` measures from the last
         * full or control pass.
         */
        const val CONTROL_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L
        /**
         * Caps the change pages drained for one type in one run. The loop stops after 1,000 pages
         * even when `hasMore` is set, and the token reached so far is still kept.
         */
        const val MAX_CHANGE_PAGES = 1_000
    }

    /**
     * Only `run` uses this lock, through `tryLock`, so an overlapping caller gets AlreadyRunning
     * at once instead of waiting.
     */
    private val mutex = Mutex()

    /**
     * Returns SkippedBackground or AlreadyRunning without writing any state; only `execute`
     * records attempts.
     */
    suspend fun run(trigger: SyncTrigger): RunOutcome {
        // This pre-check applies only when a connection is stored. With no connection, the call
        // falls through to `execute`, which reports NotConnected.
        if (trigger == SyncTrigger.SCHEDULED &&
            connections.load() != null &&
            !backgroundReadAllowed()
        ) return RunOutcome.SkippedBackground
        if (!mutex.tryLock()) return RunOutcome.AlreadyRunning
        // The `finally` block releases the lock on every exit path, including exceptions and
        // coroutine cancellation out of `execute`.
        return try {
            execute(trigger)
        } finally {
            mutex.unlock()
        }
    }

    /** Scheduled work is no-op unless Health Connect background reads are available and granted. */
    private suspend fun backgroundReadAllowed(): Boolean =
        health.availability() == Availability.AVAILABLE &&
            health.backgroundFeatureAvailable() &&
            DeviceInfoProvider.grantedOrEmpty(health).contains(
                BACKGROUND_READ_PERMISSION,
            )

    /**
     * Every path that gets past `api.start` either calls `revoked` or calls `api.finish` and then
     * `conclude`. A failed start calls `conclude` without `finish`.
     */
    private suspend fun execute(trigger: SyncTrigger): RunOutcome {
        val connection = connections.load() ?: return RunOutcome.NotConnected
        val availability = health.availability()
        // `granted` has three states. It is an empty set when Health Connect is not available,
        // null when reading permissions threw, and the real set otherwise. The first two lead to
        // ERROR_HC_UNAVAILABLE and ERROR_UNEXPECTED further down.
        val granted = if (availability == Availability.AVAILABLE) {
            try {
                health.grantedPermissions()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        } else emptySet()
        // Checked again under the lock with the permissions just read, because the check in `run`
        // happens before the lock and uses a separate read.
        if (trigger == SyncTrigger.SCHEDULED) {
            val canRun = availability == Availability.AVAILABLE &&
                health.backgroundFeatureAvailable() &&
                granted?.contains(BACKGROUND_READ_PERMISSION) == true
            if (!canRun) return RunOutcome.SkippedBackground
        }
        val start = now()
        // Recorded before any network call, so a run that never reaches `conclude` leaves
        // `lastStatus` as "running" with this attempt time. It also clears any earlier revocation
        // notice.
        runState.save(
            runState.load().copy(
                lastAttemptAtMillis = start.toEpochMilli(),
                lastStatus = STATE_RUNNING,
                revokedNotice = false,
            ),
        )
        val runId = newRunId()
        // The device report gets an empty set when permissions could not be read, so it never sees
        // null.
        val device = deviceInfo.from(availability, granted ?: emptySet())
        val config =
            when (
                val started =
                    api.start(connection.token, runId, trigger, device)
            ) {
                is ApiResult.Ok -> started.value
                is ApiResult.Failure -> {
                    // A failed start ends the run as FAILED with no per-type statuses. The error
                    // code is ERROR_NETWORK when the failure kind is transient and
                    // ERROR_UNEXPECTED otherwise.
                    if (started.kind == FailureKind.REVOKED) return revoked(connection)
                    return conclude(
                        RunStatus.FAILED,
                        started.kind.transient,
                        if (started.kind.transient) ERROR_NETWORK else ERROR_UNEXPECTED,
                    )
                }
            }
        // Filtering `HealthType.entries` keeps the enum's declaration order, so types are synced
        // in that order whatever order the server lists them in.
        val enabledTypes = HealthType.entries.filter(config.enabledTypes::contains)
        val completedTypes = mutableMapOf<HealthType, TypeStatus>()
        var errorCode: String? = null
        var transientFailure = false
        // When data cannot be read, every enabled type is marked FAILED without any read, and the
        // run still reports to `api.finish`.
        if (availability != Availability.AVAILABLE) {
            enabledTypes.forEach { completedTypes[it] = TypeStatus.FAILED }
            errorCode = ERROR_HC_UNAVAILABLE
        } else if (granted == null) {
            enabledTypes.forEach { completedTypes[it] = TypeStatus.FAILED }
            errorCode = ERROR_UNEXPECTED
        } else {
            // The window is derived from the run's start instant, the current zone and the
            // server's `recentWindowDays`, and every type in this run shares it.
            val window = SyncWindow.forNow(start, zone(), config.recentWindowDays)
            val context = RunContext(
                token = connection.token,
                connectionId = connection.connectionId,
                runId = runId,
                window = window,
                nowMillis = start.toEpochMilli(),
            )
            // Forget the changes token of a type the server no longer enables;
            // a later re-enable will full-backfill and re-baseline.
            for (type in HealthType.entries) {
                if (type !in enabledTypes) forgetTypeState(context.connectionId, type)
            }
            for (type in enabledTypes) {
                // Example: a network failure on the second of four enabled types leaves the third
                // and fourth FAILED without any read or send.
                if (transientFailure) {
                    completedTypes[type] = TypeStatus.FAILED
                    continue
                }
                // A type whose permission is missing is reported as skipped, and its token is
                // dropped so that a later grant starts with a full backfill.
                if (type.permission !in granted) {
                    completedTypes[type] = TypeStatus.SKIPPED_NO_PERMISSION
                    forgetTypeState(context.connectionId, type)
                    continue
                }
                when (val result = syncType(type, context)) {
                    TypeResult.Done -> completedTypes[type] = TypeStatus.OK
                    // The server disabled the type during the run; contribute no status
                    // and forget its token so a re-enable full-backfills and re-baselines.
                    TypeResult.NotEnabled -> forgetTypeState(context.connectionId, type)
                    // Revocation mid-loop returns without calling `api.finish` and discards the
                    // statuses gathered so far.
                    TypeResult.Revoked -> return revoked(connection)
                    is TypeResult.Failed -> {
                        completedTypes[type] = TypeStatus.FAILED
                        // Only the first failing type's error code is kept; later failures change
                        // statuses but not the code.
                        if (errorCode == null) errorCode = result.errorCode
                        if (result.transient) transientFailure = true
                    }
                }
            }
        }
        // `all` is true on an empty map, so a run with no statuses (no enabled types, or all
        // NotEnabled) counts as OK. SKIPPED_NO_PERMISSION is not OK: {STEPS: OK, HEART_RATE:
        // SKIPPED_NO_PERMISSION} gives PARTIAL.
        val status =
            when {
                completedTypes.values.all { it == TypeStatus.OK } -> RunStatus.OK
                completedTypes.values.any { it == TypeStatus.OK } -> RunStatus.PARTIAL
                else -> RunStatus.FAILED
            }
        // If `finish` fails as revoked, the run goes to `revoked`. A transient failure only forces
        // STATE_RETRY. Any other failure is ignored, and the computed status stands.
        when (
            val completed =
                api.finish(
                    connection.token,
                    runId,
                    status,
                    errorCode,
                    completedTypes,
                )
        ) {
            is ApiResult.Ok -> Unit
            is ApiResult.Failure -> {
                if (completed.kind == FailureKind.REVOKED) return revoked(connection)
                if (completed.kind.transient) transientFailure = true
            }
        }
        return conclude(status, transientFailure, errorCode)
    }

    /**
     * Reloads state rather than reusing the copy saved at start, so it writes over whatever is
     * currently stored.
     */
    private fun conclude(
        status: RunStatus,
        transientFailure: Boolean,
        errorCode: String?,
    ): RunOutcome {
        val previous = runState.load()
        // OK and PARTIAL both advance the success time, using a fresh `now()` rather than the
        // run's start. FAILED keeps the earlier value, which may be null.
        val successAt =
            if (status == RunStatus.FAILED) {
                previous.lastSuccessAtMillis
            } else {
                now().toEpochMilli()
            }
        runState.save(
            previous.copy(
                lastSuccessAtMillis = successAt,
                lastStatus = if (transientFailure) STATE_RETRY else status.wire,
            ),
        )
        return RunOutcome.Finished(status, transientFailure, errorCode)
    }

    /**
     * Errors from removal are swallowed, so dropping a token never turns into a failed type or
     * run.
     */
    private fun forgetTypeState(connectionId: String, type: HealthType) {
        try {
            changeState.remove(connectionId, type)
        } catch (_: Exception) {
        }
    }

    /**
     * Drops only this connection. `revokedNotice` is set only when no connection remains, and
     * `lastSuccessAtMillis` is left as it was.
     */
    private fun revoked(connection: StoredConnection): RunOutcome {
        // Only clear the changes tokens once no connection remains.
        connections.clear(connection.connectionId)
        val noConnectionLeft = connections.load() == null
        if (noConnectionLeft) {
            changeState.clearAll()
        }
        val previous = runState.load()
        runState.save(
            previous.copy(
                lastStatus = STATE_REVOKED,
                revokedNotice = noConnectionLeft,
            ),
        )
        return RunOutcome.Revoked
    }

    /**
     * Maps an API failure to a per-type result. Revocation and type-disabled have their own
     * results; every other kind becomes Failed, with ERROR_NETWORK when the kind is transient and
     * ERROR_UNEXPECTED otherwise.
     */
    private fun ApiResult.Failure.toTypeResult(): TypeResult =
        when (kind) {
            FailureKind.REVOKED -> TypeResult.Revoked
            // The server disabled this type mid-run; the caller maps it to no-status.
            FailureKind.TYPE_NOT_ENABLED -> TypeResult.NotEnabled
            else -> if (kind.transient) {
                TypeResult.Failed(ERROR_NETWORK, transient = true)
            } else {
                TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
            }
        }

    /**
     * Any non-cancellation exception, including one from reading stored state, becomes a
     * non-transient failure for this type only, so the loop in `execute` goes on to the next type.
     */
    private suspend fun syncType(type: HealthType, ctx: RunContext): TypeResult = try {
        val state = changeState.get(ctx.connectionId, type)
        val token = state.changesToken
        when {
            // No token = first sync. Full backfill + reconcile, then baseline a token
            // for later incremental runs.
            token == null -> fullPass(type, ctx, recovery = true)
            // Periodic full-window control pass.
            controlDue(state.lastControlAtMillis, ctx.nowMillis) ->
                fullPass(type, ctx, recovery = false)
            else -> incremental(type, ctx, token, state)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
    }

    /**
     * Due when there was never a control pass, when the clock is now earlier than the stored time,
     * or when at least 24 h have passed. Example: last = 1,000 and now = 86,401,000 gives
     * 86,400,000, so the pass is due.
     */
    private fun controlDue(lastControlAtMillis: Long?, nowMillis: Long): Boolean =
        lastControlAtMillis == null ||
            nowMillis < lastControlAtMillis ||
            nowMillis - lastControlAtMillis >= CONTROL_INTERVAL_MILLIS

    /**
     * A full windowed pass for [type]. When [recovery] is false, heart rate runs the control
     * pass instead of a full resend. On success the changes token is replaced by a fresh one,
     * or removed if none could be obtained.
     */
    private suspend fun fullPass(
        type: HealthType,
        ctx: RunContext,
        recovery: Boolean,
        afterError: Boolean = false,
    ): TypeResult {
        // The token is taken before the data read, so the point it marks is no later than the read
        // that follows.
        val newToken = try {
            health.changesToken(type)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // After a failed page read, give up unless a fresh token is available.
        if (afterError && newToken == null) {
            return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
        }
        // Steps and the other day-total types send per-date totals. Heart rate either resends
        // everything or runs the control pass. Every other type is sent as individual entries.
        val result = when {
            type == HealthType.STEPS -> syncSteps(ctx.token, ctx.runId, ctx.window)
            type.isDayTotal() -> syncDayTotals(type, ctx.token, ctx.runId, ctx.window)
            type == HealthType.HEART_RATE ->
                if (recovery) syncHeartRate(ctx.token, ctx.runId, ctx.window)
                else syncHeartRateControl(ctx.token, ctx.runId, ctx.window)
            else -> syncEntries(type, ctx.token, ctx.runId, ctx.window)
        }
        // State changes only on Done. A failed pass keeps the old token, so the next run takes the
        // same branch of `syncType` again. With no fresh token, removal makes the next run a full
        // recovery pass.
        if (result == TypeResult.Done) {
            if (newToken != null) {
                changeState.put(ctx.connectionId, type, TypeSyncState(newToken, ctx.nowMillis))
            } else {
                changeState.remove(ctx.connectionId, type)
            }
        }
        return result
    }

    /** Drain change pages since [startToken]. A failed or invalid read falls back to a
     * full pass. */
    private suspend fun incremental(
        type: HealthType,
        ctx: RunContext,
        startToken: String,
        state: TypeSyncState,
    ): TypeResult {
        // `state` is copied for every save, so fields other than the token, such as
        // `lastControlAtMillis`, carry over unchanged.
        var token = startToken
        var pages = 0
        // Day-totals are absolute per date, so one full reread after draining the pages
        // suffices; the changes themselves are not sent.
        var sawChanges = false
        while (true) {
            val read =
                try {
                    health.readChanges(type, token, ctx.window)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A thrown read retries as a full pass with afterError set, which gives up
                    // unless a fresh token exists. A TokenExpired result goes to a plain recovery
                    // pass instead.
                    return fullPass(type, ctx, recovery = true, afterError = true)
                }
            // An expired token discards the pages already drained in this run and starts a full
            // recovery pass.
            when (read) {
                is ChangesRead.TokenExpired -> return fullPass(type, ctx, recovery = true)
                is ChangesRead.Page -> {
                    pages++
                    if (type.isDayTotal()) {
                        if (read.changes.isNotEmpty()) sawChanges = true
                    } else {
                        // On failure, this page's token is not saved, so the next run reads this
                        // page again.
                        processChanges(type, ctx, read.changes)?.let { return it }
                        // The token is saved per page, so a later failure resumes from
                        // the last processed page.
                        if (read.nextToken != token) {
                            changeState.put(
                                ctx.connectionId,
                                type,
                                state.copy(changesToken = read.nextToken),
                            )
                        }
                    }
                    // `advanced` guards against a page that hands back the same token, which would
                    // otherwise loop until the page cap.
                    val advanced = read.nextToken != token
                    token = read.nextToken
                    // Example: `hasMore` is true and the token moved, but `pages` has reached
                    // 1,000, so the loop stops and the remaining pages wait for the next run.
                    if (!read.hasMore || !advanced || pages >= MAX_CHANGE_PAGES) break
                }
            }
        }
        // Entry types already saved their token page by page inside the loop.
        if (!type.isDayTotal()) return TypeResult.Done
        // Reread the full window and resend every date (absolute totals).
        if (sawChanges) {
            val dayResult =
                if (type == HealthType.STEPS) {
                    syncSteps(ctx.token, ctx.runId, ctx.window)
                } else {
                    syncDayTotals(type, ctx.token, ctx.runId, ctx.window)
                }
            // If the reread fails, the token is not advanced, so the same changes trigger a reread
            // on the next run.
            if (dayResult != TypeResult.Done) return dayResult
        }
        // Day-total types save their token once, only after the reread succeeded or when no page
        // held changes.
        if (token != startToken) {
            changeState.put(ctx.connectionId, type, state.copy(changesToken = token))
        }
        return TypeResult.Done
    }

    /** Send the latest change per record id: upserts in chunks (heart rate as series),
     * then deletions in chunks. Returns a failure TypeResult to abort the type, or null
     * to continue. */
    private suspend fun processChanges(
        type: HealthType,
        ctx: RunContext,
        changes: List<RecordChange>,
    ): TypeResult? {
        // Keep only the last change per record id, so a record changed and then deleted
        // while paging converges to deleted.
        val final = linkedMapOf<String, RecordChange>()
        for (change in changes) {
            val id = when (change) {
                is RecordChange.Upserted -> change.entry.meta.id
                is RecordChange.UpsertedHeartRate -> change.id
                is RecordChange.Deleted -> change.id
                // Touched changes carry no record id and send nothing.
                RecordChange.Touched -> continue
            }
            // Removing before putting moves the id to the end of the linked map. Example: [upsert
            // A, upsert B, delete A] becomes {B: upsert, A: delete}.
            final.remove(id)
            final[id] = change
        }
        // Heart rate goes through a batcher of series; other types drop changes whose entry type
        // differs and send the rest in protocol-sized chunks.
        if (type == HealthType.HEART_RATE) {
            val series =
                final.values
                    .mapNotNull { (it as? RecordChange.UpsertedHeartRate)?.series }
            sendHeartRateSeries(ctx.token, ctx.runId, series)?.let { return it }
        } else {
            val entries =
                final.values
                    .mapNotNull { (it as? RecordChange.Upserted)?.entry }
                    .filter { it.type == type }
            for (chunk in entries.chunked(Protocol.MAX_RECORDS_PER_REQUEST)) {
                sendRecords(ctx.token, ctx.runId, type, chunk)?.let { return it }
            }
        }
        // Deletions go after all upserts, in chunks of at most MAX_DELETE_IDS_PER_REQUEST. The
        // first failed chunk aborts the type, and later chunks are not sent.
        val ids = final.values.mapNotNull { (it as? RecordChange.Deleted)?.id }
        for (chunk in ids.chunked(Protocol.MAX_DELETE_IDS_PER_REQUEST)) {
            when (val response = api.delete(ctx.token, ctx.runId, type, chunk)) {
                is ApiResult.Ok -> Unit
                is ApiResult.Failure -> return response.toTypeResult()
            }
        }
        // Null tells `incremental` to save this page's token and continue.
        return null
    }

    private suspend fun sendHeartRateSeries(
        token: String,
        runId: String,
        series: List<HeartRateSeries>,
    ): TypeResult? {
        if (series.isEmpty()) return null
        var failure: TypeResult? = null
        // When `sendRecords` returns null, both safe calls are skipped and the callback answers
        // true. A failure is stored in `failure`, and `let` turns it into false, which tells the
        // batcher to stop.
        val batcher =
            HeartRateBatcher { batch ->
                sendRecords(token, runId, HealthType.HEART_RATE, batch)
                    ?.also { failure = it }
                    ?.let { false }
                    ?: true
            }
        // If the batcher refuses an item without the callback recording a failure, a generic
        // non-transient failure is returned.
        for (item in series) if (!batcher.add(item)) return failure ?: TypeResult.Failed(
            ERROR_UNEXPECTED,
            false,
        )
        // `flush` sends whatever is still buffered, and the same failure rule applies to that last
        // batch.
        return if (batcher.flush()) null else failure ?: TypeResult.Failed(ERROR_UNEXPECTED, false)
    }

    /** Periodic heart-rate control: reconciles the kept series and resends only the series
     * the server reports missing. */
    private suspend fun syncHeartRateControl(
        token: String,
        runId: String,
        window: SyncWindow,
    ): TypeResult {
        // A linked set drops duplicate refs and keeps them in read order for `reconcile`.
        val keep = LinkedHashSet<KeepRef>()
        val keepOverflow = Ref.BooleanRef()
        // A keep set that would go past 20,000 refs sets keepOverflow. The control pass then
        // returns Done without reconciling or resending anything.
        val complete = health.readHeartRate(window) { page -> collectHeartRateKeeps(page, keepOverflow, keep) }
        // An incomplete first read fails the type before `reconcile` is called.
        if (!complete) return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
        if (keepOverflow.element) return TypeResult.Done
        // The missing refs are turned into a hash set so the second read can check each ref
        // against it.
        val missing =
            when (val reconciled = api.reconcile(token, runId, HealthType.HEART_RATE, window, keep.toList())) {
                is ApiResult.Failure -> return reconciled.toTypeResult()
                is ApiResult.Ok -> reconciled.value.missing.toHashSet()
            }
        // When the server reports nothing missing, the second read of the window is skipped.
        if (missing.isEmpty()) return TypeResult.Done

        val batchFailure = Ref.ObjectRef<TypeResult?>()
        val resent = HashSet<KeepRef>()
        val batcher = HeartRateBatcher { chunk -> sendHeartRateBatch(chunk, token, runId, batchFailure) }
        val readAgain =
            health.readHeartRate(window) { page -> readAgainHeartRatePage(page, missing, resent, batcher) }
        // A send failure recorded during the second read is returned before the read's own result,
        // so the specific API failure wins over the generic one.
        batchFailure.element?.let { return it }
        if (!readAgain) return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
        if (!batcher.flush()) {
            return batchFailure.element ?: TypeResult.Failed(ERROR_UNEXPECTED, false)
        }
        return TypeResult.Done
    }

    private suspend fun syncSteps(
        token: String,
        runId: String,
        window: SyncWindow,
    ): TypeResult {
        // Days with zero steps or outside the window are dropped. A date that appears twice fails
        // the type before anything is sent. Example: two rows for the same date give a set of size
        // 1 against a list of size 2.
        val readDays = health.readSteps(window)
        val days =
            readDays
                .filter {
                    it.steps > 0 && it.date >= window.fromDate && it.date <= window.toDate
                }.also {
                    if (it.mapTo(mutableSetOf()) { day -> day.date }.size != it.size) {
                        return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
                    }
                }
                .sortedBy { it.date }
                .map {
                    // Days are sorted by date and origins are sorted, so the payload does not
                    // depend on read order.
                    DayPayload(
                        date = it.date,
                        value = it.steps,
                        zone = window.zone.id,
                        originKind = originKind(it.origins.size),
                        origins = it.origins.sorted(),
                    )
                }
        // All days in the window go in one `api.days` request; this path does not chunk them.
        return sendDays(HealthType.STEPS, token, runId, window, days)
    }

    private suspend fun sendDays(
        type: HealthType,
        token: String,
        runId: String,
        window: SyncWindow,
        days: List<DayPayload>,
    ): TypeResult =
        when (val result = api.days(token, runId, type, window, days)) {
            is ApiResult.Ok -> TypeResult.Done
            is ApiResult.Failure -> result.toTypeResult()
        }

    private suspend fun syncDayTotals(
        type: HealthType,
        token: String,
        runId: String,
        window: SyncWindow,
    ): TypeResult {
        // Works like `syncSteps`, but zero values are kept, and a date whose converted value is
        // null is dropped. Distance is converted with `distanceMeters`; every other day-total type
        // goes through `activeKilocalories`.
        val totals =
            health.readDayTotals(type, window)
                .filter { it.date >= window.fromDate && it.date <= window.toDate }
                .also {
                    if (it.mapTo(mutableSetOf()) { day -> day.date }.size != it.size) {
                        return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
                    }
                }
                .sortedBy { it.date }
                .mapNotNull { total ->
                    val value: Number? =
                        if (type == HealthType.DISTANCE) {
                            RecordMapping.distanceMeters(total.value)
                        } else {
                            RecordMapping.activeKilocalories(total.value)
                        }
                    value?.let {
                        DayPayload(
                            date = total.date,
                            value = it,
                            zone = window.zone.id,
                            originKind = originKind(total.origins.size),
                            origins = total.origins.sorted(),
                        )
                    }
                }
        return sendDays(type, token, runId, window, totals)
    }

    /**
     * The full heart-rate resend: every page is batched and sent, and the collected keep refs are
     * then reconciled so the server can drop what the device no longer holds.
     */
    private suspend fun syncHeartRate(
        token: String,
        runId: String,
        window: SyncWindow,
    ): TypeResult {
        val keep = LinkedHashSet<KeepRef>()
        val keepOverflow = Ref.BooleanRef()
        val batchFailure = Ref.ObjectRef<TypeResult?>()
        val batcher = HeartRateBatcher { chunk -> sendHeartRateBatch(chunk, token, runId, batchFailure) }
        // The page's answer becomes the callback result, so a failed send stops the read.
        val read = health.readHeartRate(window) { page -> addHeartRatePage(page, keepOverflow, keep, batcher) }
        // A recorded send failure is checked first, then the read result, then the final flush.
        batchFailure.element?.let { return it }
        if (!read) return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
        if (!batcher.flush()) {
            return batchFailure.element ?: TypeResult.Failed(ERROR_UNEXPECTED, false)
        }
        // When the keep set overflowed, the data has been sent but `reconcile` is skipped, and the
        // type still counts as Done.
        if (keepOverflow.element) return TypeResult.Done
        return when (val reconciled = api.reconcile(token, runId, HealthType.HEART_RATE, window, keep.toList())) {
            is ApiResult.Ok -> TypeResult.Done
            is ApiResult.Failure -> reconciled.toTypeResult()
        }
    }

    /**
     * Labels a day by its number of data origins. Example: 0 gives "unknown", 1 gives "single",
     * and 2 or more give "multiple".
     */
    private fun originKind(count: Int): String =
        when (count) {
            0 -> "unknown"
            1 -> "single"
            else -> "multiple"
        }

    /**
     * The read must be complete, or the type fails before sending. Entries are keyed by (origin,
     * id); with `associateBy`, the last entry for a key wins.
     */
    private suspend fun syncEntries(
        type: HealthType,
        token: String,
        runId: String,
        window: SyncWindow,
    ): TypeResult {
        val read = health.readEntries(type, window)
        if (!read.complete) return TypeResult.Failed(ERROR_UNEXPECTED, transient = false)
        val entries =
            read.entries
                .filter { it.type == type }
                .associateBy { it.meta.origin to it.meta.id }
                .values
                .toList()
        for (chunk in entries.chunked(Protocol.MAX_RECORDS_PER_REQUEST)) {
            sendRecords(token, runId, type, chunk)?.let { return it }
        }
        // Above MAX_KEEP_ENTRIES, the entries are sent but `reconcile` is skipped, and the type
        // still counts as Done.
        if (entries.size > Protocol.MAX_KEEP_ENTRIES) return TypeResult.Done
        val keep = entries.map { KeepRef(it.meta.origin, it.meta.id) }
        return when (val reconciled = api.reconcile(token, runId, type, window, keep)) {
            is ApiResult.Ok -> TypeResult.Done
            is ApiResult.Failure -> reconciled.toTypeResult()
        }
    }

    /** Send a chunk; when it is too large, bisect recursively (a single oversized heart-rate
     * record is halved). Returns a failure TypeResult to abort the type, or null. */
    internal suspend fun sendRecords(
        token: String,
        runId: String,
        type: HealthType,
        chunk: List<SyncEntry>,
    ): TypeResult? {
        // Null means success. The elvis chains below only send the second half when the first
        // returned null.
        if (chunk.isEmpty()) return null
        when (val response = api.records(token, runId, type, chunk)) {
            is ApiResult.Ok -> return null
            is ApiResult.Failure -> {
                if (response.kind != FailureKind.TOO_LARGE) return response.toTypeResult()
                // One oversized heart-rate entry is split by `HeartRateSplitter.halve`. If that
                // yields nothing, or the entry is not heart rate, the TOO_LARGE failure is
                // returned.
                if (chunk.size <= 1) {
                    // A single oversized heart-rate record is split in two and retried;
                    // any other oversized record fails the type.
                    val heartRateEntry = chunk.singleOrNull() as? HeartRateEntry
                    val halves = heartRateEntry?.let(HeartRateSplitter::halve) ?: return response.toTypeResult()
                    val (first, second) = halves
                    return sendRecords(token, runId, type, listOf(first))
                        ?: sendRecords(token, runId, type, listOf(second))
                }
                // Example: 5 too-large entries are retried as [0, 2) and [2, 5). Each half bisects
                // again on TOO_LARGE, down to single entries.
                val middle = chunk.size / 2
                return sendRecords(token, runId, type, chunk.subList(0, middle))
                    ?: sendRecords(token, runId, type, chunk.subList(middle, chunk.size))
            }
        }
    }

    /**
     * Values fixed for the whole run and shared by every type sync. `nowMillis` is the run's start
     * time, used both for control timing and as the stamp on stored tokens.
     */
    private class RunContext(
        val token: String,
        val connectionId: String,
        val runId: String,
        val window: SyncWindow,
        val nowMillis: Long,
    )
}
