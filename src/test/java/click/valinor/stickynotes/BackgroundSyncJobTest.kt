package click.valinor.stickynotes

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import click.valinor.stickynotes.sync.SyncScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Job 9 in the background: the network returning runs a pass, and WorkManager's flush runs
 * SyncWorker through the app's worker factory. Alone in its class: WorkManager is process-wide.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    @Test fun networkReturningAndWorkManagerRunAPass() {
        val app = ApplicationProvider.getApplicationContext<StickyNotesApp>()
        val localTexts = { runBlocking { TestApp.container.database.noteDao().getActive(20).map { it.plainText } } }
        TestApp.signUp()
        TestApp.call("POST", "notes", """{"text":"While offline"}""")
        SyncScheduler.enqueueFlush(app)
        val flush = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.FLUSH_WORK).get().single().state }
        compose.waitUntilIdle { flush() == WorkInfo.State.ENQUEUED }

        // The network comes back: the app's callback runs a pass at once...
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        compose.waitUntilIdle { "While offline" in localTexts() }
        assertEquals(WorkInfo.State.ENQUEUED, flush())

        // ...and once it is validated, WorkManager's constraint is met and the flush runs.
        TestApp.call("POST", "notes", """{"text":"From WorkManager"}""")
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        compose.waitUntilIdle(10_000) { flush() == WorkInfo.State.SUCCEEDED }
        compose.waitUntilIdle { "From WorkManager" in localTexts() }
    }
}
