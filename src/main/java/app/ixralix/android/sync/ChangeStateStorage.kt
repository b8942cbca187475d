package app.ixralix.android.sync

import java.security.GeneralSecurityException
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Encrypted, single-blob persistence for per-type change tokens and control
 * stamps. [KeyValueStore] is whole-value-only, so every change reads the blob
 * once and encrypts and writes it once.
 *
 * The blob is stamped with a `connectionId`; reads for a different
 * `connectionId` return `EMPTY`.
 */
class ChangeStateStorage(
    private val store: KeyValueStore,
    private val box: SecretBox,
) : ChangeStateStore {

    /**
     * Only wire keys that HealthType.fromWire recognises survive read(), so any put() or remove()
     * rewrites the blob without unknown types.
     */
    private class Blob(val connectionId: String, val types: MutableMap<String, TypeSyncState>)

    @Synchronized
    override fun get(connectionId: String, type: HealthType): TypeSyncState {
        val blob = read() ?: return TypeSyncState.EMPTY
        if (blob.connectionId != connectionId) return TypeSyncState.EMPTY
        return blob.types[type.wire] ?: TypeSyncState.EMPTY
    }

    @Synchronized
    override fun put(connectionId: String, type: HealthType, state: TypeSyncState) {
        // Coerce: if stored blob's connectionId differs, start fresh scoped
        // to connectionId. Never trust a stale blob's other entries.
        val existing = read()
        val blob = if (existing != null && existing.connectionId == connectionId)
            existing
        else
            Blob(connectionId, mutableMapOf())
        blob.types[type.wire] = state
        write(blob)
    }

    @Synchronized
    override fun remove(connectionId: String, type: HealthType) {
        val blob = read() ?: return
        if (blob.connectionId != connectionId) return
        // Writes only when an entry was actually removed, so a missing type costs no encryption.
        if (blob.types.remove(type.wire) != null) write(blob)
    }

    @Synchronized
    override fun clearAll() {
        // Wipes the whole blob for every type.
        store.remove(KEY)
    }

    private fun read(): Blob? {
        val b64 = store.get(KEY) ?: return null
        return try {
            val ciphertext = Base64.getDecoder().decode(b64)
            val plaintext = box.decrypt(ciphertext)
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            val typesJson = json.getJSONObject("types")
            val types = mutableMapOf<String, TypeSyncState>()
            val keys = typesJson.keys()
            while (keys.hasNext()) {
                val wire = keys.next()
                if (HealthType.fromWire(wire) == null) {
                    // Skip wire keys this client doesn't know.
                    continue
                }
                val entry = typesJson.getJSONObject(wire)
                types[wire] = TypeSyncState(
                    changesToken = entry.optString("t").ifEmpty { null },
                    lastControlAtMillis = if (entry.has("c")) entry.getLong("c") else null,
                )
            }
            Blob(connectionId = json.getString("connectionId"), types = types)
        } catch (e: GeneralSecurityException) {
            // A corrupt blob is removed, so the state for every type on that connection is lost at
            // once.
            store.remove(KEY)
            null
        } catch (e: IllegalArgumentException) {
            store.remove(KEY)
            null
        } catch (e: JSONException) {
            store.remove(KEY)
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun write(blob: Blob) {
        val types = JSONObject()
        for ((wire, state) in blob.types) {
            val e = JSONObject()
            state.changesToken?.let { e.put("t", it) }
            state.lastControlAtMillis?.let { e.put("c", it) }
            types.put(wire, e)
        }
        val json = JSONObject()
            .put("connectionId", blob.connectionId)
            .put("types", types)
        val b64 = Base64.getEncoder()
            .encodeToString(box.encrypt(json.toString().toByteArray(Charsets.UTF_8)))
        store.put(KEY, b64)
    }

    companion object {
        const val KEY = "change_state"
    }
}
