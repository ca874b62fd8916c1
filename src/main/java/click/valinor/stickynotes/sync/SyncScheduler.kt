package click.valinor.stickynotes.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Background sync through WorkManager, run only while a network is connected. */
object SyncScheduler {
    const val PERIODIC_WORK = "sync-periodic"
    const val FLUSH_WORK = "sync-flush"

    private val connected = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** The periodic pass; an already scheduled one is kept across app starts. */
    fun schedulePeriodic(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(connected).build(),
        )
    }

    /** One pass soon after a local change; a flush still waiting covers this change too. */
    fun enqueueFlush(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            FLUSH_WORK,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(connected).build(),
        )
    }
}
