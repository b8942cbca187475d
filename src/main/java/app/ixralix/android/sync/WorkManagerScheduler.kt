package app.ixralix.android.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** [SyncScheduler] on WorkManager; each run is a [SyncWorker]. */
class WorkManagerScheduler(private val context: Context) : SyncScheduler {

    // No manifest merging brings WorkManager's startup provider, so it is initialised here on first use.
    private val workManager: WorkManager by lazy {
        synchronized(WorkManagerScheduler::class.java) {
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        }
        WorkManager.getInstance(context)
    }

    private val ensurer = PeriodicScheduleEnsurer { name, spec, policy ->
        val request = PeriodicWorkRequest.Builder(
            SyncWorker::class.java,
            spec.periodMinutes, TimeUnit.MINUTES,
            spec.flexMinutes, TimeUnit.MINUTES,
        )
            .setInitialDelay(spec.initialDelayMinutes, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, spec.backoffMinutes, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (spec.networkRequired) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED)
                    .build(),
            )
            .setInputData(workDataOf(SyncWorker.KEY_TRIGGER to SyncTrigger.SCHEDULED.wire))
            .build()
        val existing = when (policy) {
            PeriodicPolicy.UPDATE -> ExistingPeriodicWorkPolicy.UPDATE
            PeriodicPolicy.KEEP -> ExistingPeriodicWorkPolicy.KEEP
        }
        workManager.enqueueUniquePeriodicWork(name, existing, request)
    }

    override fun ensurePeriodic() = ensurer.ensure()

    override fun enqueueOnce(trigger: SyncTrigger) {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setInputData(workDataOf(SyncWorker.KEY_TRIGGER to trigger.wire))
            .build()
        workManager.enqueueUniqueWork(SchedulePlan.ONCE_NAME, ExistingWorkPolicy.KEEP, request)
    }

    override fun cancelAll() {
        workManager.cancelUniqueWork(SchedulePlan.PERIODIC_NAME)
        workManager.cancelUniqueWork(SchedulePlan.ONCE_NAME)
    }
}
