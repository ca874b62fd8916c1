package click.valinor.stickynotes.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** One sync pass from WorkManager; a failed pass is retried with WorkManager's backoff. */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
    private val syncEngine: SyncEngine,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = if (syncEngine.runPass()) Result.success() else Result.retry()
}
