// A stand-in for the Ixralix device/sync API server (https://sync.example) and the web origin
// (https://stage-web.example), which this machine lacks. It does the real work of both for one JVM:
// pairing codes, tokens, config, sync writes and the web origin's session download. The host names
// reach it through the run's jdk.net.hosts.file and trust store, both made by the build (pom.xml).
package stubs.server

import app.ixralix.android.sync.HealthType
import app.ixralix.android.sync.Protocol
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The stand-in server, one per JVM; [start] once, then issue codes and read what arrived. */
object StandInServer {
    const val API_HOST = "sync.example"
    const val WEB_HOST = "stage-web.example"
    const val DEVICE_PATH = "/api/device/v1"
    const val SYNC_PATH = "/api/sync/v1"
    const val DOCUMENT_PATH = "/documents/report.pdf"
    const val SESSION_COOKIE = "ixralix_session"
    val ALL_TYPES: List<String> = HealthType.entries.map { it.wire }

    private const val RECENT_WINDOW_DAYS = 29
    private const val MAX_CODE_MISSES_PER_MINUTE = 20

    private class Run(val trigger: String?) {
        var status: String? = null
        var errorCode: String? = null
        var types: JSONObject? = null
    }

    private class Connection(val id: String, val token: String, val accountHint: String, var enabled: List<String>) {
        var revoked = false
        var label = ""
        var deviceInfo: JSONObject? = null
        val days = HashMap<String, TreeMap<String, JSONObject>>()
        val records = HashMap<String, LinkedHashMap<Pair<String, String>, JSONObject>>()
        val kept = HashMap<String, List<Pair<String, String>>>()
        val runs = LinkedHashMap<String, Run>()
    }

    private class PendingCode(val accountHint: String, val enabled: List<String>)

    private val random = SecureRandom()
    private val codes = HashMap<String, PendingCode>()
    private val connections = LinkedHashMap<String, Connection>()
    private val sessions = HashSet<String>()
    private val codeMisses = ArrayDeque<Long>()
    private var requests = 0
    private var server: HttpsServer? = null

    /**
     * Binds port 443 of the address the run's hosts file gives sync.example, once per JVM; waits while
     * another process holds it.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        // A second class loader's copy could not share this one's state: fail loudly instead.
        check(System.getProperty("stubs.server.running") == null) { "stand-in already runs in another class loader" }
        val https = bind()
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        https.start()
        server = https
        System.setProperty("stubs.server.running", "true")
    }

    /** A new one-time pairing code; the connection it makes gets [accountHint] and [enabledTypes]. */
    @Synchronized
    fun issueCode(accountHint: String = "anna@example.org", enabledTypes: List<String> = ALL_TYPES): String =
        randomText(12).also { codes[it] = PendingCode(accountHint, enabledTypes) }

    /** A web-origin session; the answer is "name=value" as a Cookie header carries it. */
    @Synchronized
    fun issueSessionCookie(): String = randomText(24).also { sessions += it }.let { "$SESSION_COOKIE=$it" }

    @Synchronized
    fun setEnabledTypes(connectionId: String, wires: List<String>) {
        connection(connectionId).enabled = wires
    }

    /** Revokes a connection from the server's side: its token then gets 401. */
    @Synchronized
    fun revoke(connectionId: String) {
        connection(connectionId).revoked = true
    }

    @Synchronized
    fun isRevoked(connectionId: String): Boolean = connection(connectionId).revoked

    /** Requests that reached the server, of any kind. */
    @Synchronized
    fun requestCount(): Int = requests

    /** Kept days of a type, by ISO date, as the client sent them. */
    @Synchronized
    fun days(connectionId: String, type: String): Map<String, JSONObject> =
        connection(connectionId).days[type].orEmpty().toMap()

    /** Kept records of a type, as the client sent them. */
    @Synchronized
    fun records(connectionId: String, type: String): List<JSONObject> =
        connection(connectionId).records[type]?.values?.toList().orEmpty()

    /** The keep list of a type's last reconcile, as (origin, id). */
    @Synchronized
    fun kept(connectionId: String, type: String): List<Pair<String, String>> =
        connection(connectionId).kept[type].orEmpty()

    /** A run as start and finish left it: runId, trigger, status, errorCode, types. */
    @Synchronized
    fun run(connectionId: String, runId: String): JSONObject? =
        connection(connectionId).runs[runId]?.let { run ->
            JSONObject().put("runId", runId).put("trigger", run.trigger).put("status", run.status)
                .put("errorCode", run.errorCode).put("types", run.types)
        }

    /** Everything the server holds, as text. */
    @Synchronized
    fun dump(): String = buildString {
        appendLine("stand-in server: ${codes.size} open code(s), ${sessions.size} session(s), $requests request(s)")
        for (c in connections.values) {
            appendLine("connection ${c.id} hint=${c.accountHint} label=${c.label} revoked=${c.revoked}")
            appendLine("  enabled ${c.enabled}")
            c.deviceInfo?.let { appendLine("  deviceInfo $it") }
            for ((type, days) in c.days) appendLine("  days $type: ${days.values.joinToString()}")
            for ((type, records) in c.records) appendLine("  records $type: ${records.values.joinToString()}")
            for ((type, keep) in c.kept) appendLine("  reconcile $type kept ${keep.size}")
            for ((id, run) in c.runs) {
                appendLine("  run $id ${run.trigger}: ${run.status} error=${run.errorCode} types=${run.types}")
            }
        }
    }

    private fun connection(id: String): Connection = connections[id] ?: error("no connection $id")

    // ---------------- HTTP ----------------

    private fun bind(): HttpsServer {
        // The address the hosts file gives the host names, so parallel runs can each take their own.
        val address = InetSocketAddress(InetAddress.getByName(API_HOST), 443)
        val until = System.currentTimeMillis() + 300_000
        while (true) {
            try {
                return HttpsServer.create(address, 0)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > until) throw e
                System.err.println("stand-in server: port 443 busy, waiting")
                Thread.sleep(2_000)
            }
        }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("stubs.server.keystore", "target/stand-in.p12")
        val password = System.getProperty("stubs.server.keystorePassword", "stand-in").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters SunJSSE's
        // engine cannot start with.
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private class Answer(val status: Int, val json: JSONObject)

    private fun ok(json: JSONObject = JSONObject()) = Answer(200, json.put("ok", true))

    private fun fail(status: Int, code: String, retry: Int? = null) =
        Answer(status, JSONObject().put("error", JSONObject().put("code", code).putOpt("retryAfterSeconds", retry)))

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')
        val path = exchange.requestURI.path
        synchronized(this) { requests++ }
        when {
            host == WEB_HOST && path == DOCUMENT_PATH && exchange.requestMethod == "GET" -> document(exchange)
            host == API_HOST && exchange.requestMethod == "POST" && path == DEVICE_PATH ->
                respond(exchange, api(exchange, Protocol.MAX_DEVICE_BODY_BYTES, ::device))
            host == API_HOST && exchange.requestMethod == "POST" && path == SYNC_PATH ->
                respond(exchange, api(exchange, Protocol.MAX_SYNC_BODY_BYTES, ::sync))
            else -> respond(exchange, fail(404, "not_found"))
        }
    }

    private fun respond(exchange: HttpExchange, answer: Answer) {
        val bytes = answer.json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun api(exchange: HttpExchange, limit: Int, route: (String?, JSONObject) -> Answer): Answer {
        val bytes = exchange.requestBody.readNBytes(limit + 1)
        if (bytes.size > limit) return fail(413, "body_too_large")
        val body = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (_: JSONException) {
            return fail(400, "invalid_json")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return synchronized(this) { route(token, body) }
    }

    private fun authorized(token: String?): Connection? =
        connections.values.firstOrNull { it.token == token && !it.revoked }

    private fun device(token: String?, body: JSONObject): Answer =
        when (body.optString("action")) {
            "preview" -> code(body) { pending -> ok(JSONObject().put("accountHint", pending.accountHint)) }
            "pair" -> code(body) { pending -> pair(body, pending) }
            "config" -> authorized(token)?.let { c ->
                body.optJSONObject("deviceInfo")?.let { c.deviceInfo = it }
                ok(JSONObject().put("config", config(c)))
            } ?: fail(401, "revoked")
            "disconnect" -> authorized(token)?.let { c ->
                c.revoked = true
                ok()
            } ?: fail(401, "revoked")
            else -> fail(400, "unknown_action")
        }

    /** Runs [then] for an open code; unknown codes are 404, and many misses a minute are 429. */
    private fun code(body: JSONObject, then: (PendingCode) -> Answer): Answer {
        val now = System.currentTimeMillis()
        while (codeMisses.isNotEmpty() && codeMisses.first() < now - 60_000) codeMisses.removeFirst()
        if (codeMisses.size >= MAX_CODE_MISSES_PER_MINUTE) {
            return fail(429, "rate_limited", ((codeMisses.first() + 60_000 - now) / 1000 + 1).toInt())
        }
        val pending = codes[body.optString("code")] ?: return fail(404, "code_invalid").also { codeMisses.addLast(now) }
        return then(pending)
    }

    private fun pair(body: JSONObject, pending: PendingCode): Answer {
        codes.remove(body.getString("code"))
        val c = Connection(UUID.randomUUID().toString(), randomText(32), pending.accountHint, pending.enabled)
        c.label = body.optString("deviceLabel")
        c.deviceInfo = body.optJSONObject("deviceInfo")
        connections[c.id] = c
        return ok(
            JSONObject().put("token", c.token).put("connectionId", c.id)
                .put("accountHint", c.accountHint).put("config", config(c)),
        )
    }

    private fun config(c: Connection): JSONObject =
        JSONObject().put("enabledTypes", JSONArray(c.enabled))
            .put("recentWindowDays", RECENT_WINDOW_DAYS).put("serverTime", Instant.now().toString())

    private fun sync(token: String?, body: JSONObject): Answer {
        val c = authorized(token) ?: return fail(401, "revoked")
        val runId = body.optString("runId").ifEmpty { return fail(400, "run_id_missing") }
        val action = body.optString("action")
        if (action == "start") {
            c.runs[runId] = Run(body.optString("trigger"))
            body.optJSONObject("deviceInfo")?.let { c.deviceInfo = it }
            return ok(JSONObject().put("config", config(c)))
        }
        if (action == "finish") {
            val run = c.runs.getOrPut(runId) { Run(null) }
            run.status = body.optString("status")
            run.errorCode = body.optString("errorCode").ifEmpty { null }
            run.types = body.optJSONObject("types")
            return ok()
        }
        val type = body.optString("dataType")
        if (HealthType.fromWire(type) == null) return fail(400, "unknown_type")
        if (type !in c.enabled) return fail(403, "type_not_enabled")
        return when (action) {
            "days" -> writeDays(c.days.getOrPut(type) { TreeMap() }, body.optJSONObject("window"), array(body, "days"))
            "records" -> writeRecords(c.records.getOrPut(type) { LinkedHashMap() }, array(body, "records"))
            "delete" -> deleteIds(c.records[type], array(body, "ids"))
            "reconcile" -> reconcile(c, type, array(body, "keep"))
            else -> fail(400, "unknown_action")
        }
    }

    /** The kept dates of the body's window become exactly the days sent; dates outside it stay. */
    private fun writeDays(kept: TreeMap<String, JSONObject>, window: JSONObject?, days: JSONArray): Answer {
        val sent = objects(days).map { it.optString("date") }.toSet()
        if (window != null) {
            kept.subMap(window.optString("fromDate"), true, window.optString("toDate"), true).keys.retainAll(sent)
        }
        var written = 0
        for (day in objects(days)) {
            val date = day.optString("date").ifEmpty { return fail(400, "date_missing") }
            if (kept.put(date, day)?.toString() != day.toString()) written++
        }
        return ok(writeStats(days.length(), written))
    }

    /** Records are upserted by origin and id. */
    private fun writeRecords(kept: LinkedHashMap<Pair<String, String>, JSONObject>, records: JSONArray): Answer {
        if (records.length() > Protocol.MAX_RECORDS_PER_REQUEST) return fail(413, "too_many_records")
        var written = 0
        for (record in objects(records)) {
            val key = record.optString("origin") to record.optString("id")
            val held = kept[key]
            // A heart-rate series split into entries: the parts after the first add their points to it.
            if (held != null && record.has("first") && !record.optBoolean("first")) {
                val points = record.getJSONArray("s")
                for (i in 0 until points.length()) held.getJSONArray("s").put(points.get(i))
                written++
            } else if (kept.put(key, record)?.toString() != record.toString()) written++
        }
        return ok(writeStats(records.length(), written))
    }

    private fun deleteIds(kept: LinkedHashMap<Pair<String, String>, JSONObject>?, ids: JSONArray): Answer {
        if (ids.length() > Protocol.MAX_DELETE_IDS_PER_REQUEST) return fail(413, "too_many_ids")
        val gone = (0 until ids.length()).map { ids.optString(it) }.toSet()
        val before = kept?.size ?: 0
        kept?.keys?.removeAll { it.second in gone }
        return ok(JSONObject().put("removed", before - (kept?.size ?: 0)))
    }

    /** Answers as missing the kept refs the server lacks. */
    private fun reconcile(c: Connection, type: String, keep: JSONArray): Answer {
        if (keep.length() > Protocol.MAX_KEEP_ENTRIES) return fail(413, "too_many_keep_entries")
        val refs = objects(keep).map { it.optString("p") to it.optString("i") }
        c.kept[type] = refs
        val held = c.records[type].orEmpty()
        val missing = refs.filter { it !in held }.take(Protocol.MAX_MISSING_ENTRIES)
        val answer = missing.map { JSONObject().put("p", it.first).put("i", it.second) }
        return ok(JSONObject().put("missing", JSONArray(answer)))
    }

    private fun writeStats(accepted: Int, written: Int): JSONObject =
        JSONObject().put("accepted", accepted).put("rejected", 0)
            .put("written", written).put("unchanged", accepted - written)

    private fun array(body: JSONObject, name: String): JSONArray = body.optJSONArray(name) ?: JSONArray()

    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    // ---------------- web origin ----------------

    private fun document(exchange: HttpExchange) {
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
        val signedIn = synchronized(this) { cookies.any { it.substringAfter("$SESSION_COOKIE=", "") in sessions } }
        if (!signedIn) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", "application/pdf")
        exchange.responseHeaders.set("Content-Disposition", "attachment; filename=\"report.pdf\"")
        exchange.sendResponseHeaders(200, PDF.size.toLong())
        exchange.responseBody.write(PDF)
    }

    /** A one-page PDF with a correct cross-reference table. */
    private val PDF: ByteArray = run {
        val objects = listOf(
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj$o endobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun randomText(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
}

