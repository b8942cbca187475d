/*
 * Builds the JSON request body for each sync protocol action and turns HTTP replies back into
 * typed results. Callers build one body per step (preview, pair, config, start, records, days,
 * reconcile, delete, finish, disconnect), and every step after start carries the same runId; entry
 * turns each SyncEntry subtype into a compact short-keyed object. classify maps a status and raw
 * body to an ApiResult, and the parse functions then read its JSON into stats, reconcile results,
 * server config or pairing data, returning null or dropping items instead of throwing. The object
 * holds no mutable state, only constants and two precompiled patterns.
 */
package app.ixralix.android.sync

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Request and response limits of the sync protocol. */
object Protocol {
    const val MAX_RECORDS_PER_REQUEST = 500
    const val MAX_KEEP_ENTRIES = 20_000
    /**
     * Caps how many elements of the reply's missing array parseReconcile examines.
     */
    const val MAX_MISSING_ENTRIES = 500
    const val MAX_SYNC_BODY_BYTES = 1_048_576
    const val MAX_DELETE_IDS_PER_REQUEST = 500
    const val MAX_DEVICE_BODY_BYTES = 4_096
    /**
     * Bounds error codes both when sent in finishBody and when accepted from a reply in classify.
     */
    const val MAX_ERROR_CODE_LENGTH = 64

    /**
     * A token must be 16 to 512 characters drawn only from letters, digits and . _ ~ + / = -, so
     * an empty token always fails.
     */
    private val TOKEN_PATTERN = Regex("""^[A-Za-z0-9._~+/=-]{16,512}$""")
    private val UUID_PATTERN = Regex(
        """^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""",
    )

    // ---------------- request bodies ----------------

    fun previewBody(code: String): JSONObject =
        JSONObject().put("action", "preview").put("code", code)

    /**
     * Pairing label rule: trim, clamp to 80 characters, fall back to
     * "Android" when empty.
     */
    fun pairBody(
        code: String,
        deviceLabel: String,
        appVariant: String,
        deviceInfo: DeviceInfo,
    ): JSONObject {
        // Trimming happens before clamping, so surrounding spaces don't use up the 80 characters;
        // a whitespace-only label trims to empty and becomes "Android".
        val label = deviceLabel.trim().take(80).ifEmpty { "Android" }
        return JSONObject()
            .put("action", "pair")
            .put("code", code)
            .put("deviceLabel", label)
            .put("appVariant", appVariant)
            .put("deviceInfo", deviceInfo(deviceInfo))
    }

    /**
     * Without device info the body holds only the action key.
     */
    fun configBody(deviceInfo: DeviceInfo?): JSONObject =
        JSONObject().put("action", "config").apply {
            if (deviceInfo != null) put("deviceInfo", deviceInfo(deviceInfo))
        }

    fun disconnectBody(): JSONObject = JSONObject().put("action", "disconnect")

    /**
     * Shared by the pair, config and start bodies, so all three send the same nested device
     * object.
     */
    fun deviceInfo(info: DeviceInfo): JSONObject =
        JSONObject()
            .put("appVersion", info.appVersion)
            .put("androidSdk", info.androidSdk)
            .put("healthConnect", info.healthConnect)
            .put("backgroundRead", info.backgroundRead.wire)
            .put("grantedTypes", JSONArray(info.grantedTypes.map { it.wire }))

    fun startBody(runId: String, trigger: SyncTrigger, deviceInfo: DeviceInfo?): JSONObject =
        JSONObject()
            .put("action", "start")
            .put("runId", runId)
            .put("trigger", trigger.wire)
            // Without device info the key is left out, as in configBody.
            .apply { if (deviceInfo != null) put("deviceInfo", deviceInfo(deviceInfo)) }

    /**
     * Each entry goes through entry(), so the records array holds one flat object per SyncEntry in
     * list order.
     */
    fun recordsBody(runId: String, type: HealthType, entries: List<SyncEntry>): JSONObject =
        JSONObject()
            .put("action", "records")
            .put("runId", runId)
            .put("dataType", type.wire)
            .put("records", JSONArray(entries.map(::entry)))

    /**
     * The window here is sent as the plain date strings fromDate and toDate, whereas reconcileBody
     * sends the instant bounds from and to.
     */
    fun daysBody(
        runId: String,
        type: HealthType,
        window: SyncWindow,
        days: List<DayPayload>,
    ): JSONObject =
        JSONObject()
            .put("action", "days")
            .put("runId", runId)
            .put("dataType", type.wire)
            .put(
                "window",
                JSONObject()
                    .put("fromDate", window.fromDate.toString())
                    .put("toDate", window.toDate.toString()),
            )
            .put(
                "days",
                JSONArray(
                    days.map { day ->
                        JSONObject()
                            .put("date", day.date.toString())
                            .put("value", day.value)
                            .put("zone", day.zone)
                            .put("originKind", day.originKind)
                            .put("origins", JSONArray(day.origins))
                    },
                ),
            )

    /**
     * Keep refs use the short keys p for origin and i for id, the same keys parseReconcile reads
     * back from the missing array.
     */
    fun reconcileBody(
        runId: String,
        type: HealthType,
        window: SyncWindow,
        keep: List<KeepRef>,
    ): JSONObject =
        JSONObject()
            .put("action", "reconcile")
            .put("runId", runId)
            .put("dataType", type.wire)
            .put("window", JSONObject().put("from", iso(window.from)).put("to", iso(window.to)))
            .put(
                "keep",
                JSONArray(keep.map { JSONObject().put("p", it.origin).put("i", it.id) }),
            )

    fun deleteBody(runId: String, type: HealthType, ids: List<String>): JSONObject =
        JSONObject()
            .put("action", "delete")
            .put("runId", runId)
            .put("dataType", type.wire)
            .put("ids", JSONArray(ids))

    fun finishBody(
        runId: String,
        status: RunStatus,
        errorCode: String?,
        types: Map<HealthType, TypeStatus>,
    ): JSONObject {
        val body = JSONObject()
            .put("action", "finish")
            .put("runId", runId)
            .put("status", status.wire)
        // The code is clamped to MAX_ERROR_CODE_LENGTH characters. A null code omits the key.
        if (errorCode != null) body.put("errorCode", errorCode.take(MAX_ERROR_CODE_LENGTH))
        // Each type's wire name becomes a key; an empty map still sends an empty types object.
        val typesJson = JSONObject()
        for ((type, state) in types) typesJson.put(type.wire, state.wire)
        body.put("types", typesJson)
        return body
    }

    /**
     * The record wire objects. Flat string-keyed JSON with raw units: kg for
     * weight, cm for height, percent for oxygen.
     *
     * Instants are encoded as UTC ISO strings truncated to milliseconds;
     * optional offsets are whole seconds. `m` is the recording method code.
     */
    fun entry(entry: SyncEntry): JSONObject {
        // id and origin are always written; device and m are added only when non-null.
        val json = JSONObject().put("id", entry.meta.id).put("origin", entry.meta.origin)
        entry.meta.device?.let { json.put("device", it) }
        entry.meta.method?.let { json.put("m", it) }
        // Point-in-time types share t and o. Heart rate has no t and sends first plus s as
        // [epochSeconds, bpm] pairs, while sleep reuses s for its start instant, so the meaning of
        // s depends on the record kind.
        return when (entry) {
            is HeightEntry ->
                putOffset(json.put("t", iso(entry.time)), "o", entry.offsetSeconds).put("cm", entry.cm)
            is WeightEntry ->
                putOffset(json.put("t", iso(entry.time)), "o", entry.offsetSeconds).put("kg", entry.kg)
            is OxygenEntry ->
                putOffset(json.put("t", iso(entry.time)), "o", entry.offsetSeconds).put("pct", entry.percent)
            is BloodPressureEntry ->
                putOffset(json.put("t", iso(entry.time)), "o", entry.offsetSeconds)
                    .put("sys", entry.systolic).put("dia", entry.diastolic)
                    .apply {
                        // Position and location are omitted when null rather than sent as JSON
                        // null.
                        entry.bodyPosition?.let { put("pos", it) }
                        entry.location?.let { put("loc", it) }
                    }
            is HeartRateEntry ->
                putOffset(json, "o", entry.offsetSeconds).put("first", entry.first)
                    .put(
                        "s",
                        JSONArray(entry.points.map { JSONArray().put(it.epochSeconds).put(it.bpm) }),
                    )
            is SleepEntry ->
                putOffset(
                    putOffset(json.put("s", iso(entry.start)).put("e", iso(entry.end)), "so", entry.startOffsetSeconds),
                    "eo",
                    entry.endOffsetSeconds,
                )
                    .apply {
                        // With no stages the key is left out instead of sending an empty array.
                        if (entry.stages.isNotEmpty()) {
                            put(
                                "stages",
                                JSONArray(
                                    entry.stages.map {
                                        JSONArray().put(it.startEpochSeconds).put(it.endEpochSeconds).put(it.code)
                                    },
                                ),
                            )
                        }
                        entry.title?.let { put("title", it) }
                    }
        }
    }

    /**
     * Instant.toString omits the fraction when it is zero after truncation, so a whole-second
     * instant prints with no fractional part and one with 123456789 nanoseconds ends in .123Z.
     */
    private fun iso(instant: Instant): String =
        instant.truncatedTo(ChronoUnit.MILLIS).toString()

    // Adds the offset only when one is present.
    private fun putOffset(json: JSONObject, name: String, seconds: Int?): JSONObject =
        if (seconds != null) json.put(name, seconds) else json

    // ---------------- response classification ----------------

    /**
     * Classify an HTTP exchange into the expected 200 body or a failure kind
     * with an optional validated error code and retry delay.
     */
    fun classify(status: Int, body: String?): ApiResult<JSONObject> {
        // A body that is not a JSON object yields null here, so a 200 becomes INVALID_RESPONSE and
        // an error reply loses its code and retry delay.
        val json = body?.parseObject()

        if (status == 200) {
            // Success is marked with ok:true; anything else on a 200 is an
            // invalid response.
            if (json?.optBoolean("ok", false) == true) return ApiResult.Ok(json)
            return ApiResult.Failure(FailureKind.INVALID_RESPONSE)
        }

        val error = json?.optJSONObject("error")
        // optString gives an empty string when the key is absent, and the filter then turns that
        // into null.
        val code = error?.optString("code")
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_ERROR_CODE_LENGTH && it.all(::isCodeChar) }
        // The value inside error wins over the top-level one. If error holds a non-numeric value,
        // the elvis does not fall back and the cast gives null. 2.9 truncates to 2, and 0 or 90000
        // becomes null.
        val retryAfter = ((error?.opt("retryAfterSeconds") ?: json?.opt("retryAfterSeconds")) as? Number)
            ?.toInt()
            ?.takeIf { it in 1..86_400 }

        // Statuses not listed, such as 204 or any 3xx, become INVALID_RESPONSE.
        val kind = when (status) {
            401 -> FailureKind.REVOKED
            // Only a code that passed validation and equals type_not_enabled exactly gives
            // TYPE_NOT_ENABLED; any other 403 is FORBIDDEN.
            403 -> if (code == "type_not_enabled") FailureKind.TYPE_NOT_ENABLED else FailureKind.FORBIDDEN
            404 -> FailureKind.CODE_INVALID
            400 -> FailureKind.INVALID_REQUEST
            413 -> FailureKind.TOO_LARGE
            429 -> FailureKind.RATE_LIMITED
            in 500..599 -> FailureKind.SERVER
            else -> FailureKind.INVALID_RESPONSE
        }
        // The code and retry delay are passed on for every failure kind, including kinds that did
        // not depend on them.
        return ApiResult.Failure(kind, code, retryAfter)
    }

    private fun isCodeChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_' || c == '-'

    private fun String.parseObject(): JSONObject? = try {
        JSONObject(this)
    } catch (_: JSONException) {
        null
    }

    /** Best-effort count extraction; anything missing or malformed is null. */
    fun parseWriteStats(json: JSONObject): WriteStats =
        WriteStats(
            accepted = json.count("accepted"),
            rejected = json.count("rejected"),
            written = json.count("written"),
            unchanged = json.count("unchanged"),
            removed = json.count("removed"),
        )

    private fun JSONObject.count(name: String): Int? {
        // Missing or non-numeric values give null, and 3.7 truncates to 3.
        val value = (opt(name) as? Number)?.toInt() ?: return null
        // Negative counts are treated as malformed and become null.
        return value.takeIf { it >= 0 }
    }

    fun parseReconcile(json: JSONObject): ReconcileResult {
        // Without a missing array the result takes ReconcileResult's defaults.
        val array = json.optJSONArray("missing") ?: return ReconcileResult()
        val missing = ArrayList<KeepRef>()
        // Non-object items still use up the 500-element budget, so valid refs after that point are
        // never read.
        val limit = minOf(array.length(), MAX_MISSING_ENTRIES)
        for (index in 0 until limit) {
            val item = array.optJSONObject(index) ?: continue
            val origin = item.optString("p")
            val id = item.optString("i")
            // An item missing either key has an empty string there and is dropped; duplicates are
            // kept.
            if (origin.isNotEmpty() && id.isNotEmpty()) missing.add(KeepRef(origin, id))
        }
        return ReconcileResult(missing)
    }

    fun parseConfig(json: JSONObject?): ServerConfig? {
        // A missing config or enabledTypes gives no config at all rather than an empty one.
        val config = json?.optJSONObject("config") ?: return null
        val enabled = config.optJSONArray("enabledTypes") ?: return null
        val types = LinkedHashSet<HealthType>()
        for (index in 0 until enabled.length()) {
            // Unknown wire names are skipped; the LinkedHashSet drops duplicates and keeps the
            // server's order.
            HealthType.fromWire(enabled.optString(index))?.let(types::add)
        }
        // A missing or non-numeric value falls back to SyncWindow.MAX_DAYS.
        val window = config.optInt("recentWindowDays", SyncWindow.MAX_DAYS)
        return ServerConfig(
            enabledTypes = types,
            serverTime = config.optString("serverTime").takeIf { it.isNotEmpty() },
            recentWindowDays = window,
        )
    }

    fun parsePreview(json: JSONObject): String? {
        // The account hint is carried as top-level accountHint.
        val hint = json.optString("accountHint")
        // Only hints of 1 to 200 characters are accepted; anything else gives null.
        return hint.takeIf { it.isNotEmpty() && it.length <= 200 }
    }

    fun parsePair(json: JSONObject): PairResponse? {
        val token = json.optString("token")
        val connectionId = json.optString("connectionId")
        // A missing hint or config rejects the whole pairing, even when the token and connection
        // id are valid.
        val hint = parsePreview(json) ?: return null
        val config = parseConfig(json) ?: return null
        // The connection id must be an 8-4-4-4-12 hex UUID in either letter case, and an absent
        // token or id is empty and fails both patterns.
        if (!TOKEN_PATTERN.matches(token) || !UUID_PATTERN.matches(connectionId)) return null
        return PairResponse(token, connectionId, hint, config)
    }
}
