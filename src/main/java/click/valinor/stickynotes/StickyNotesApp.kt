package click.valinor.stickynotes

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import android.app.Application
import click.valinor.stickynotes.di.AppContainer
import click.valinor.stickynotes.sync.NetworkMonitor
import click.valinor.stickynotes.sync.SyncScheduler
import click.valinor.stickynotes.sync.SyncWorker

class StickyNotesApp : Application(), Configuration.Provider {
    /** Composition root built before any component that needs it can start. */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the lifecycle observer, the network callback and the worker
        // factory below all read it.
        container = AppContainer(this)

        // The sync engine runs in foreground mode only while the app is in front.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // A process already in the foreground gets onStart as soon as it is added, so the
            // container must exist by then.
            override fun onStart(owner: LifecycleOwner) = container.syncEngine.startForeground()
            override fun onStop(owner: LifecycleOwner) = container.syncEngine.stopForeground()
        })

        // Network regained: push anything owed now instead of waiting for the
        // periodic run.
        NetworkMonitor(this) { container.syncEngine.triggerNow() }.start()

        SyncScheduler.schedulePeriodic(this)
    }

    /**
     * The factory reads container only when WorkManager creates a worker, which must happen after
     * onCreate assigned it.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(
                    appContext: Context,
                    workerClassName: String,
                    workerParameters: WorkerParameters,
                ): ListenableWorker? = when (workerClassName) {
                    // WorkManager creates workers by class name; this branch hands SyncWorker the
                    // shared sync engine from the container.
                    SyncWorker::class.java.name ->
                        SyncWorker(appContext, workerParameters, container.syncEngine)

                    else -> null // defer to WorkManager's default factory
                }
            })
            .build()
}

/** Convenience accessor from any Context (activity, service, worker). */
val Context.appContainer: AppContainer
    get() = (applicationContext as StickyNotesApp).container
