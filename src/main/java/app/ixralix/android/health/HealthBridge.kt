/*
 * Handles one JSON request at a time: it parses and validates the request, runs the action against
 * the port, requester or system actions, and wraps the result in an envelope that carries the
 * protocol version, the id and an ok flag. Status, connect and step reading all check availability
 * first, and they consult permissions only when Health Connect is available. Permission checks go
 * through permissionState, which turns failures into NOT_GRANTED or UNKNOWN. Step reading builds
 * its window from the injected clock, aggregates buckets through the port, maps them with
 * StepsMapper and serializes each day with dayToJson.
 */
package app.ixralix.android.health

import java.time.Clock
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Führt den Bridge-Vertrag der Android-Health-Bridge gegen den
 * [HealthConnectPort] aus und liefert jede Antwort als versioniertes
 * JSON-Dokument.
 *
 * Verträge:
 * - `getStatus` fragt nicht um Erlaubnis und startet keinen Dialog.
 * - `connect` startet den Erteilungsdialog **höchstens ein Mal je Aufruf**.
 * - `readSteps` liefert Daten ausschließlich bei `available` + `granted`; in
 *   jedem anderen Fall entsteht kein Zugriff auf Gesundheitsdaten.
 *
 * Die Schnittstelle erfindet keinen UTC-Offset: `zone` trägt den Zonenbezeichner
 * (z. B. `Europe/Berlin`).
 */
class HealthBridge(
    private val port: HealthConnectPort,
    private val requester: PermissionRequester,
    private val actions: SystemActions,
    private val clock: Clock,
) {

    /** Bearbeitet genau eine Anfrage und liefert genau eine Antwort. */
    suspend fun handle(raw: String): String {
        // Oversized, malformed, wrong-version and invalid-id or invalid-action input all reach
        // this branch, so the error reply carries a null id because no id could be trusted.
        val request = parse(raw) ?: return error(null, "bad_request", "Ungültige Anfrage.")
        return try {
            when (request.action) {
                ACTION_STATUS -> ok(request.id, status())
                ACTION_CONNECT -> ok(request.id, connect())
                ACTION_READ_STEPS -> ok(request.id, readSteps())
                ACTION_OPEN_SETTINGS -> ok(request.id, JSONObject().put("opened", actions.openHealthConnectSettings()))
                ACTION_OPEN_INSTALL -> ok(request.id, JSONObject().put("opened", actions.openHealthConnectInstall()))
                else -> error(request.id, "bad_request", "Ungültige Anfrage.")
            }
        } catch (cancellation: CancellationException) {
            // This catch comes before the generic one so that coroutine cancellation propagates
            // instead of being answered as internal_error.
            throw cancellation
        } catch (exception: Exception) {
            // Any other exception, including one from the system actions, becomes a fixed
            // internal_error reply that keeps the request id and exposes no details.
            error(request.id, "internal_error", "Beim Zugriff auf Health Connect ist ein technischer Fehler aufgetreten.")
        }
    }

    private suspend fun status(): JSONObject {
        val availability = port.availability()
        // When Health Connect is unavailable, permissions are not probed and are reported as
        // unknown.
        val permission = if (availability == Availability.AVAILABLE) permissionState() else PermissionState.UNKNOWN
        return JSONObject()
            .put("availability", availability.wire)
            .put("permission", permission.wire)
    }

    private suspend fun connect(): JSONObject {
        val availability = port.availability()
        if (availability != Availability.AVAILABLE) {
            // Ohne funktionsfähiges Health Connect wird die Erteilung nicht angeboten.
            return JSONObject()
                .put("availability", availability.wire)
                .put("permission", PermissionState.UNKNOWN.wire)
                .put("dialogShown", false)
        }
        // An UNKNOWN result from permissionState also falls through to the dialog, just like
        // NOT_GRANTED.
        if (permissionState() == PermissionState.GRANTED) {
            // Bereits erteilt: kein zweiter Dialog.
            return JSONObject()
                .put("availability", availability.wire)
                .put("permission", PermissionState.GRANTED.wire)
                .put("dialogShown", false)
        }
        // Genau eine Anforderung.
        val granted = requester.request(port.requiredPermissions)
        // Only a grant of every required permission counts. A partial grant, for example one of
        // two permissions, yields NOT_GRANTED while dialogShown stays true.
        val permission = if (granted.containsAll(port.requiredPermissions)) {
            PermissionState.GRANTED
        } else {
            PermissionState.NOT_GRANTED
        }
        return JSONObject()
            .put("availability", availability.wire)
            .put("permission", permission.wire)
            .put("dialogShown", true)
    }

    private suspend fun readSteps(): JSONObject {
        val availability = port.availability()
        if (availability != Availability.AVAILABLE) {
            return notReadable(availability, PermissionState.UNKNOWN)
        }
        val permission = permissionState()
        // Both NOT_GRANTED and UNKNOWN stop here, so step data is read only after the grant is
        // confirmed.
        if (permission != PermissionState.GRANTED) {
            return notReadable(availability, permission)
        }

        // The window is derived from local date-time in the clock's zone. The clock is read again
        // for queriedAt, so the two readings can differ slightly.
        val nowLocal = LocalDateTime.now(clock)
        val window = StepsWindow.forNow(nowLocal)
        // Trotz geprüfter Erlaubnis können Erlaubnis und Datenzugriff
        // auseinanderlaufen. Eine Ablehnung des Datenzugriffs bleibt deshalb
        // innerhalb des Vertrags, statt als Ausnahme aus der Bridge zu schlagen.
        val buckets = try {
            port.aggregateStepsPerDay(window.start, window.end)
        } catch (exception: SecurityException) {
            // A denied data access is reported as NOT_GRANTED with null days. Other exceptions
            // propagate to handle and become internal_error.
            return notReadable(availability, PermissionState.NOT_GRANTED)
        }
        // Today's local date is passed in together with the port's label lookup for origins.
        val days = StepsMapper.map(nowLocal.toLocalDate(), buckets, port::originLabel)

        return JSONObject()
            .put("availability", availability.wire)
            .put("permission", PermissionState.GRANTED.wire)
            .put("queriedAt", ZonedDateTime.now(clock).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            .put("zone", clock.zone.id)
            .put("days", JSONArray(days.map(::dayToJson)))
    }

    /**
     * days is an explicit JSON null rather than an empty array, so a caller can tell "not
     * readable" apart from "no days".
     */
    private fun notReadable(availability: Availability, permission: PermissionState): JSONObject = JSONObject()
        .put("availability", availability.wire)
        .put("permission", permission.wire)
        .put("days", JSONObject.NULL)

    /**
     * A SecurityException maps to NOT_GRANTED, any other failure to UNKNOWN, and cancellation is
     * rethrown unchanged.
     */
    private suspend fun permissionState(): PermissionState = try {
        if (port.grantedPermissions().containsAll(port.requiredPermissions)) {
            PermissionState.GRANTED
        } else {
            PermissionState.NOT_GRANTED
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: SecurityException) {
        PermissionState.NOT_GRANTED
    } catch (exception: Exception) {
        PermissionState.UNKNOWN
    }

    private fun dayToJson(day: StepsDay): JSONObject {
        // The state follows the number of origins: 0 gives none, 1 gives single, and 2 or more
        // give multiple.
        val originState = when (day.origins.size) {
            0 -> "none"
            1 -> "single"
            else -> "multiple"
        }
        return JSONObject()
            .put("date", day.date.toString())
            .put("steps", day.steps ?: JSONObject.NULL)
            .put("state", if (day.steps != null) "data" else "no_data")
            .put("isToday", day.isToday)
            .put("originState", originState)
            .put(
                "origins",
                JSONArray(
                    day.origins.map { origin ->
                        JSONObject()
                            .put("id", origin.id)
                            .put("label", origin.label ?: JSONObject.NULL)
                    },
                ),
            )
    }

    private fun parse(raw: String): Request? {
        // The length is checked before any JSON parsing, so input longer than 512 characters is
        // rejected cheaply.
        if (raw.length > MAX_REQUEST_CHARS) return null
        return try {
            // Input that is not a JSON object throws JSONException and yields null.
            val root = JSONObject(raw)
            // A missing version field defaults to -1, which never matches, so the request is
            // rejected.
            if (root.optInt("v", -1) != PROTOCOL_VERSION) return null
            val id = root.optString("id", "")
            val action = root.optString("action", "")
            // The id and action are checked together. For example, id "req-42" with action
            // "readSteps" passes, while a missing id defaults to empty and fails the pattern.
            if (ID_PATTERN.matches(id) && action in ACTIONS) Request(id, action) else null
        } catch (exception: JSONException) {
            null
        }
    }

    private fun ok(id: String, data: JSONObject): String = JSONObject()
        .put("v", PROTOCOL_VERSION)
        .put("id", id)
        .put("ok", true)
        .put("data", data)
        .toString()

    /**
     * The id is written as JSON null when the request could not be parsed.
     */
    private fun error(id: String?, code: String, message: String): String = JSONObject()
        .put("v", PROTOCOL_VERSION)
        .put("id", id ?: JSONObject.NULL)
        .put("ok", false)
        .put("error", JSONObject().put("code", code).put("message", message))
        .toString()

    private data class Request(val id: String, val action: String)

    companion object {
        const val PROTOCOL_VERSION = 1
        const val MAX_REQUEST_CHARS = 512

        const val ACTION_STATUS = "getStatus"
        const val ACTION_CONNECT = "connect"
        const val ACTION_READ_STEPS = "readSteps"
        const val ACTION_OPEN_SETTINGS = "openPermissionSettings"
        const val ACTION_OPEN_INSTALL = "openInstallHealthConnect"

        val ACTIONS = setOf(ACTION_STATUS, ACTION_CONNECT, ACTION_READ_STEPS, ACTION_OPEN_SETTINGS, ACTION_OPEN_INSTALL)

        // The pattern is anchored, so the whole id must be 1 to 64 letters, digits, underscores or
        // hyphens.
        private val ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
    }
}
