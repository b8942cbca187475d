/*
 * Backs KeyValueStore with SharedPreferences, and each put or remove is written with commit before
 * the call returns.
 */
package app.ixralix.android.sync

import android.content.SharedPreferences

class PrefsKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    /**
     * An absent key yields null.
     */
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) { prefs.edit().putString(key, value).commit() }
    override fun remove(key: String) { prefs.edit().remove(key).commit() }
}
