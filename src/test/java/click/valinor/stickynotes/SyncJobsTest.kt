/*
 * Checks both directions of note sync against the backend process from TestApp.backend. A note
 * created and edited through the repository must show up among the server's notes/sync upserts. A
 * note posted straight to the server, as another device would, must reach the local database once
 * androidx.startup has run and MainActivity is in front. Every wait polls through waitUntilIdle,
 * which also moves the main looper's clock on.
 */
package click.valinor.stickynotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 9: a save reaches the server, and the foreground timer brings server changes in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    private val dao get() = TestApp.container.database.noteDao()
    /**
     * Pulls a full sync with the session's token and returns each upsert's text, in the order of
     * the server's array.
     */
    private fun serverTexts(): List<String> = TestApp.json(TestApp.call("GET", "notes/sync").second)
        .getJSONArray("upserts").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } }
    /**
     * Reads at most 20 active notes from the local DAO.
     */
    private fun localTexts() = runBlocking { dao.getActive(20).map { it.plainText } }

    @Test fun aSaveReachesTheServerAndTheForegroundTimerPullsChanges() {
        // signUp returns only after the first sync pass has succeeded, so the note below is
        // written after it.
        TestApp.signUp()
        val repo = TestApp.container.notesRepository
        runBlocking { repo.updateText(repo.createNote(), "From this device") }
        // Comparing to a one-item list also checks that no other note was uploaded.
        compose.waitUntilIdle(10_000) { serverTexts() == listOf("From this device") }
        TestApp.call("POST", "notes", """{"text":"From another device","color":"Green"}""")
        // The app comes to the front: androidx.startup runs and the process lifecycle starts the loop.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "click.valinor.stickynotes.androidx-startup")
        TestApp.launch().use {
            // The timeout is longer than the push's, because this change arrives through the loop
            // rather than following a local save.
            compose.waitUntilIdle(15_000) { "From another device" in localTexts() }
        }
    }
}
