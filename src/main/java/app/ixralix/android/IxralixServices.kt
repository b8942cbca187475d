/*
 * Builds and holds one set of the app's shared services per process: Health Connect access,
 * encrypted preferences, the HTTP API, scheduling, capture file storage, the sync engine and the
 * pairing flow. Callers reach it only through get, which creates the instance on first use.
 * Properties initialise top to bottom, so each one is built after the services it is given. The
 * sync engine and the pairing flow share one API client, one connection store and one device info
 * provider.
 */
package app.ixralix.android

import android.content.Context
import android.os.Build

import app.ixralix.android.health.AndroidSystemActions
import app.ixralix.android.sync.AesGcmSecretBox
import app.ixralix.android.sync.ChangeStateStorage
import app.ixralix.android.sync.ConnectionStorage
import app.ixralix.android.sync.DeviceInfoProvider
import app.ixralix.android.sync.HttpApi
import app.ixralix.android.sync.KeystoreKeyProvider
import app.ixralix.android.sync.PairingFlow
import app.ixralix.android.sync.PrefsKeyValueStore
import app.ixralix.android.sync.PrefsRunState
import app.ixralix.android.sync.SyncEngine
import app.ixralix.android.sync.SyncHealthConnect
import app.ixralix.android.sync.WorkManagerScheduler
import app.ixralix.android.upload.CaptureFileStore

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/** One lazily created container of the app's services per process. */
class IxralixServices private constructor(context: Context) {
    val health: SyncHealthConnect = SyncHealthConnect(context)

    // Secure values are stored in SharedPreferences encrypted with AES-GCM, using a key from the Android Keystore.
    private val secureStore = PrefsKeyValueStore(context.getSharedPreferences("ixralix_secure", Context.MODE_PRIVATE))
    /**
     * The key is fetched through a lambda, so the Keystore is asked for it each time the box needs
     * it rather than once here.
     */
    private val secretBox = AesGcmSecretBox { KeystoreKeyProvider.key() }
    val changeState: ChangeStateStorage = ChangeStateStorage(secureStore, secretBox)

    /**
     * The callback clears all change state; ConnectionStorage decides when it runs. Because
     * changeState is declared above, it is set before this callback can read it.
     */
    val connections: ConnectionStorage =
        ConnectionStorage(secureStore, secretBox) {
            changeState.clearAll()
        }

    val runState: PrefsRunState =
        PrefsRunState(PrefsKeyValueStore(context.getSharedPreferences("ixralix_run_state", Context.MODE_PRIVATE)))
    val api: HttpApi = HttpApi("https://sync.example")
    val deviceInfo: DeviceInfoProvider =
        DeviceInfoProvider(health, BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT)
    val scheduler: WorkManagerScheduler = WorkManagerScheduler(context)
    val systemActions: AndroidSystemActions = AndroidSystemActions(context)
    val captureFiles: CaptureFileStore =
        CaptureFileStore(File(context.cacheDir, "captures"))
    /**
     * Time, time zone and ID generation are passed in as lambdas, so each call gets a fresh value.
     */
    val engine: SyncEngine =
        SyncEngine(
            health,
            api,
            connections,
            runState,
            deviceInfo,
            { Instant.now() },
            { ZoneId.systemDefault() },
            { UUID.randomUUID().toString() },
            changeState,
        )
    /**
     * The device name falls back to "Android" when Build.MODEL is null or blank.
     */
    val pairing: PairingFlow =
        PairingFlow(api, connections, deviceInfo, { Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android" }, BuildConfig.APP_VARIANT, { System.currentTimeMillis() })

    companion object {
        @Volatile
        private var instance: IxralixServices? = null

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each building one.
        fun get(context: Context): IxralixServices =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds the caller's
                // activity.
                instance ?: IxralixServices(context.applicationContext).also { instance = it }
            }
    }
}
