package stubs

import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.ixralix.android.IxralixServices
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.StandInServer

/**
 * The host's part of a run under Robolectric, not app code: puts the stand-ins in place (Keystore,
 * API server and web origin; Health Connect comes through robolectric.properties' shadows), lets
 * WorkManager's test driver play the OS's job scheduler, and forgets the services and FileProvider paths
 * of an earlier application (each run has its own data folder), as a new process would.
 */
object Host {
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        ReflectionHelpers.setStaticField(IxralixServices::class.java, "instance", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }
}
