package app.ixralix.android.sync

import java.security.GeneralSecurityException
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps one connection as Base64 ciphertext of JSON under KEY; load() drops blobs that fail to
 * decode, decrypt or parse.
 */
class ConnectionStorage(
    private val store: KeyValueStore,
    private val box: SecretBox,
    /** Invoked after [clear] drops the stored key; skipped when `onlyIfConnectionId` doesn't match. Default no-op. */
    private val onCleared: () -> Unit = {},
) : ConnectionStore {

    override fun load(): StoredConnection? {
        val b64 = store.get(KEY) ?: return null
        return try {
            val ciphertext = Base64.getDecoder().decode(b64)
            val plaintext = box.decrypt(ciphertext)
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            StoredConnection(
                token = json.getString("token"),
                connectionId = json.getString("connectionId"),
                accountHint = json.getString("accountHint"),
                pairedAtMillis = json.getLong("pairedAt"),
            )
        } catch (e: GeneralSecurityException) {
            // Undecryptable blob: drop it and report "not connected".
            store.remove(KEY)
            null
        } catch (e: IllegalArgumentException) {
            // Base64 decode of a corrupted blob.
            store.remove(KEY)
            null
        } catch (e: JSONException) {
            // Plaintext isn't the expected JSON.
            store.remove(KEY)
            null
        } catch (_: RuntimeException) {
            // Other runtime failures keep the blob and only hide it for
            // this load().
            null
        }
    }

    override fun save(connection: StoredConnection) {
        val json = JSONObject()
            .put("token", connection.token)
            .put("connectionId", connection.connectionId)
            .put("accountHint", connection.accountHint)
            .put("pairedAt", connection.pairedAtMillis)
        // Overwrites the whole record; there is no partial update.
        val ciphertext = box.encrypt(json.toString().toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder().encodeToString(ciphertext)
        store.put(KEY, b64)
    }

    override fun clear(onlyIfConnectionId: String?) {
        // With a filter, load() may itself delete an unreadable blob; clear then returns early and
        // onCleared is not invoked.
        if (onlyIfConnectionId != null && load()?.connectionId != onlyIfConnectionId) return
        store.remove(KEY)
        onCleared()
    }

    companion object {
        const val KEY = "connection"
    }
}
