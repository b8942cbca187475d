/*
 * Checks under Robolectric that a pairing and a per-type change state saved through
 * IxralixServices never appear in plain text in the "ixralix_secure" preferences, that both read
 * back equal after the services singleton is dropped, and that a stored blob changed by one byte
 * loads as no connection and is removed. Each test starts from Host.prepare(), and paired() pairs
 * against StandInServer with a freshly issued code before anything is read.
 */
package app.ixralix.android.sync

import android.content.Context
import app.ixralix.android.IxralixServices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.Host
import stubs.server.StandInServer
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class EncryptedStorageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("ixralix_secure", Context.MODE_PRIVATE)

    @Before
    fun setUp() = Host.prepare()

    private fun paired(): StoredConnection {
        val services = IxralixServices.get(app)
        runBlocking { services.pairing.pair(StandInServer.issueCode()) }
        return services.connections.load()!!
    }

    @Test
    fun pairedConnectionIsStoredEncryptedAndSurvivesNewServices() {
        val stored = paired()
        IxralixServices.get(app).changeState.put(stored.connectionId, HealthType.STEPS, TypeSyncState("changes-1", 5L))
        // All stored values are joined into one string so that one substring check covers the
        // token, the connection id and the change token across every key.
        val raw = prefs.all.values.joinToString()
        assertFalse(raw.contains(stored.token) || raw.contains(stored.connectionId) || raw.contains("changes-1"))
        // Clearing the static instance makes the next get() build new services, so the two loads
        // below must come from storage rather than memory.
        ReflectionHelpers.setStaticField(IxralixServices::class.java, "instance", null)
        val again = IxralixServices.get(app)
        assertEquals(stored, again.connections.load())
        assertEquals(TypeSyncState("changes-1", 5L), again.changeState.get(stored.connectionId, HealthType.STEPS))
    }

    @Test
    fun corruptedBlobReadsAsNotConnected() {
        paired()
        val blob = Base64.getDecoder().decode(prefs.getString(ConnectionStorage.KEY, null))
        // Adding 1 to the last byte keeps the Base64 decodable but changes the stored content; the
        // asserts then expect load() to give null and the key to be gone.
        blob[blob.size - 1] = (blob[blob.size - 1] + 1).toByte()
        prefs.edit().putString(ConnectionStorage.KEY, Base64.getEncoder().encodeToString(blob)).commit()
        assertNull(IxralixServices.get(app).connections.load())
        assertNull(prefs.getString(ConnectionStorage.KEY, null))
    }
}
