package app.ixralix.android.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The device and sync API over HTTPS. Every call POSTs its [Protocol] body as JSON, device calls
 * to [DEVICE_PATH] and sync calls to [SYNC_PATH], and classifies the answer with
 * [Protocol.classify]. A base URL that [BaseUrlPolicy] refuses makes every call fail with
 * INVALID_REQUEST before any network work.
 */
class HttpApi(baseUrl: String) : DeviceApi, SyncApi {

    private val base: String? = baseUrl.trimEnd('/').takeIf { BaseUrlPolicy.isAllowed(baseUrl) }

    override suspend fun pair(
        code: String,
        deviceLabel: String,
        appVariant: String,
        deviceInfo: DeviceInfo,
    ): ApiResult<PairResponse> =
        device(null, Protocol.pairBody(code, deviceLabel, appVariant, deviceInfo), Protocol::parsePair)

    override suspend fun preview(code: String): ApiResult<String> =
        device(null, Protocol.previewBody(code), Protocol::parsePreview)

    override suspend fun config(token: String, deviceInfo: DeviceInfo?): ApiResult<ServerConfig> =
        device(token, Protocol.configBody(deviceInfo), Protocol::parseConfig)

    override suspend fun disconnect(token: String): ApiResult<Unit> =
        device(token, Protocol.disconnectBody()) {}

    override suspend fun start(
        token: String,
        runId: String,
        trigger: SyncTrigger,
        deviceInfo: DeviceInfo?,
    ): ApiResult<ServerConfig> =
        sync(token, Protocol.startBody(runId, trigger, deviceInfo), Protocol::parseConfig)

    override suspend fun days(
        token: String,
        runId: String,
        type: HealthType,
        window: SyncWindow,
        days: List<DayPayload>,
    ): ApiResult<WriteStats> =
        sync(token, Protocol.daysBody(runId, type, window, days), Protocol::parseWriteStats)

    override suspend fun records(
        token: String,
        runId: String,
        type: HealthType,
        entries: List<SyncEntry>,
    ): ApiResult<WriteStats> =
        sync(token, Protocol.recordsBody(runId, type, entries), Protocol::parseWriteStats)

    override suspend fun delete(
        token: String,
        runId: String,
        type: HealthType,
        ids: List<String>,
    ): ApiResult<WriteStats> =
        sync(token, Protocol.deleteBody(runId, type, ids), Protocol::parseWriteStats)

    override suspend fun reconcile(
        token: String,
        runId: String,
        type: HealthType,
        window: SyncWindow?,
        keep: List<KeepRef>,
    ): ApiResult<ReconcileResult> {
        // A null window sends the body without its window key.
        val body = Protocol.reconcileBody(runId, type, window ?: NO_WINDOW, keep)
        if (window == null) body.remove("window")
        return sync(token, body, Protocol::parseReconcile)
    }

    override suspend fun finish(
        token: String,
        runId: String,
        status: RunStatus,
        errorCode: String?,
        types: Map<HealthType, TypeStatus>,
    ): ApiResult<Unit> =
        sync(token, Protocol.finishBody(runId, status, errorCode, types)) {}

    private suspend fun <T : Any> device(
        token: String?,
        body: JSONObject,
        parse: (JSONObject) -> T?,
    ): ApiResult<T> = post(DEVICE_PATH, Protocol.MAX_DEVICE_BODY_BYTES, token, body, parse)

    private suspend fun <T : Any> sync(
        token: String,
        body: JSONObject,
        parse: (JSONObject) -> T?,
    ): ApiResult<T> = post(SYNC_PATH, Protocol.MAX_SYNC_BODY_BYTES, token, body, parse)

    private suspend fun <T : Any> post(
        path: String,
        limit: Int,
        token: String?,
        body: JSONObject,
        parse: (JSONObject) -> T?,
    ): ApiResult<T> {
        val origin = base ?: return ApiResult.Failure(FailureKind.INVALID_REQUEST)
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // Over the limit nothing is sent: SyncEngine splits records on TOO_LARGE.
        if (bytes.size > limit) return ApiResult.Failure(FailureKind.TOO_LARGE)
        val (status, text) = try {
            withContext(Dispatchers.IO) { exchange(URL(origin + path), token, bytes) }
        } catch (_: IOException) {
            return ApiResult.Failure(FailureKind.NETWORK)
        }
        return when (val classified = Protocol.classify(status, text)) {
            is ApiResult.Failure -> classified
            is ApiResult.Ok ->
                parse(classified.value)?.let { ApiResult.Ok(it) }
                    ?: ApiResult.Failure(FailureKind.INVALID_RESPONSE)
        }
    }

    private fun exchange(url: URL, token: String?, bytes: ByteArray): Pair<Int, String?> {
        val conn = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 60_000
            doOutput = true
            setFixedLengthStreamingMode(bytes.size)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        conn.outputStream.use { it.write(bytes) }
        val status = conn.responseCode
        // errorStream is null when a failure has no body; classify then goes by status alone.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        return status to stream?.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    private companion object {
        const val DEVICE_PATH = "/api/device/v1"
        const val SYNC_PATH = "/api/sync/v1"

        // Only there to build a reconcile body whose window key is then removed.
        val NO_WINDOW = SyncWindow(ZoneOffset.UTC, LocalDate.EPOCH, LocalDate.EPOCH, Instant.EPOCH, Instant.EPOCH)
    }
}
