package app.ixralix.android.health

/**
 * Öffnet die zwei Pfade für den Health-Connect-Zugriff: die Installation von Health Connect
 * ([openHealthConnectInstall]) und dessen Einstellungen ([openHealthConnectSettings]).
 *
 * Port, damit die Steps-Komponente ohne Plattform-Intents testbar bleibt.
 */
interface SystemActions {
    /** Öffnet die Installation von Health Connect; `true`, wenn das Öffnen geglückt ist. */
    fun openHealthConnectInstall(): Boolean

    /** Öffnet die Health-Connect-Einstellungen; `false` = nichts öffenbar. */
    fun openHealthConnectSettings(): Boolean
}
