package app.ixralix.android.sync

/**
 * What kicked off a sync. [wire] is the trigger's string form.
 */
enum class SyncTrigger(val wire: String) {
    /** Scheduled background sync. */
    SCHEDULED("scheduled"),

    /** Sync requested by the user. */
    MANUAL("manual"),

    /** Catch-up sync. */
    CATCHUP("catchup"),

    /** Initial sync. */
    INITIAL("initial");

    companion object {
        /**
         * Exact, case-sensitive match on wire; null or unknown input gives null.
         */
        fun fromWire(value: String?): SyncTrigger? = entries.firstOrNull { it.wire == value }
    }
}
