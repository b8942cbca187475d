// A stand-in for Health Connect (the system's health data service), which this machine lacks. It keeps the
// records a run puts in, in memory, for the real connect-client under Robolectric (see HealthConnectShadows.kt).
package stubs.healthconnect

import android.content.Context
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Instant
import java.time.LocalDateTime
import java.util.UUID
import androidx.health.connect.client.records.Record as SdkRecord

/** What a run uses: put records in, delete them, grant permissions, make Health Connect unavailable. */
object HealthConnectStandIn {
  private var unavailableIn: Any? = null

  /** Health Connect is missing for this run (set before the first getSystemService of the run). */
  var unavailable: Boolean
    get() = unavailableIn === RuntimeEnvironment.getApplication()
    set(value) { unavailableIn = if (value) RuntimeEnvironment.getApplication() else null }

  /** Inserts through the real client; returns the records' ids. */
  fun insert(context: Context, records: List<SdkRecord>): List<String> =
    runBlocking { HealthConnectClient.getOrCreate(context).insertRecords(records).recordIdsList }

  /** Deletes stored records by id, as another app would; each one shows as a deletion in the change log. */
  fun delete(vararg ids: String) {
    val store = Store.current()
    for (id in ids) store.records.remove(id)?.let { store.log += Change(it.javaClass, id, null) }
  }

  /** Grants health permissions the way the library on SDK 34+ reads them (requested and flagged granted). */
  fun grant(context: Context, permissions: Collection<String>) {
    val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    val old = info.requestedPermissions.orEmpty().toList()
    val requested = (old + permissions).distinct()
    val oldFlags = info.requestedPermissionsFlags
    info.requestedPermissions = requested.toTypedArray()
    info.requestedPermissionsFlags = IntArray(requested.size) { i ->
      val was = oldFlags?.getOrNull(old.indexOf(requested[i])) ?: 0
      if (requested[i] in permissions) was or GRANTED else was
    }
  }

  private const val GRANTED = 2 // PackageInfo.REQUESTED_PERMISSION_GRANTED
}

/** One change-log line: an upsert carries the record, a deletion none. */
internal class Change(val type: Class<*>, val id: String, val record: Record?)

/** The in-memory data of one run, keyed to the run's application (Resetter isn't run for custom shadows). */
internal class Store {
  val records = LinkedHashMap<String, Record>()
  val log = mutableListOf<Change>()
  /** A change token is an index here: the record types it follows and its position in [log]. */
  val tokens = mutableListOf<Pair<Set<Class<*>>, Int>>()

  /** Keeps a record under its id (a new one when it has none), from this app unless it names an origin. */
  fun put(record: Record): Record {
    val meta = record.metadata
    if (meta.id.isNullOrEmpty()) meta.setId(UUID.randomUUID().toString())
    if (meta.dataOrigin.packageName.isNullOrEmpty()) {
      val own = RuntimeEnvironment.getApplication().packageName
      ReflectionHelpers.setField(meta, "mDataOrigin", DataOrigin.Builder().setPackageName(own).build())
    }
    records[meta.id] = record
    log += Change(record.javaClass, meta.id, record)
    return record
  }

  companion object {
    private var owner: Any? = null
    private var store = Store()

    fun current(): Store {
      val app = RuntimeEnvironment.getApplication()
      if (owner !== app) { owner = app; store = Store() }
      return store
    }
  }
}

/** A record's time span (an instant record's is one point). */
internal fun Record.instants(): Pair<Instant, Instant> = when (this) {
  is IntervalRecord -> startTime to endTime
  is InstantRecord -> time to time
  else -> error("unknown record $this")
}

/** The same span in the record's own local time. */
internal fun Record.localTimes(): Pair<LocalDateTime, LocalDateTime> = when (this) {
  is IntervalRecord -> LocalDateTime.ofInstant(startTime, startZoneOffset) to LocalDateTime.ofInstant(endTime, endZoneOffset)
  is InstantRecord -> LocalDateTime.ofInstant(time, zoneOffset).let { it to it }
  else -> error("unknown record $this")
}
