package app.ixralix.android.sync

/** Whole-value string storage by key. */
interface KeyValueStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
