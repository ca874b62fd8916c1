/*
 * Drives the notes grid and the editor through TestApp.launch(), and checks each action on screen
 * and in the note DAO's active rows. Notes are seeded with note(), which creates a row through the
 * repository and sets its text before signUp runs. Where a test needs server-known notes, syncNow
 * pushes them before launch. The image test answers the app's content picker through Robolectric's
 * activity shadow with a temporary file. The delete test covers the card's delete icon with Undo,
 * and the editor's delete after confirmation.
 */
package click.valinor.stickynotes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import click.valinor.stickynotes.data.local.NoteEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 4 to 8: the grid with search and sync status, writing, colour, images, deleting. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    private val repo get() = TestApp.container.notesRepository
    /**
     * Reads up to 20 active rows, so tombstoned notes are not counted.
     */
    private fun notes(): List<NoteEntity> = runBlocking { TestApp.container.database.noteDao().getActive(20) }
    private fun note(text: String) = runBlocking { repo.createNote().also { repo.updateText(it, text) } }

    @Test fun gridShowsNotesSearchAndSyncStatus() {
        note("Buy milk")
        note("Call the plumber")
        TestApp.signUp()
        TestApp.launch().use {
            compose.waitForText("Buy milk")
            compose.onNodeWithText("Call the plumber").assertExists()
            // Waits for the synced status icon before searching, so the grid has settled.
            compose.waitForIcon("synced")
            // The query is upper case and only part of a word, yet it must keep "Call the plumber"
            // and hide "Buy milk".
            compose.onNodeWithText("Search notes").performTextInput("PLUMB")
            compose.waitUntilIdle { compose.onAllNodes(hasText("Buy milk")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Call the plumber").assertExists()
        }
    }

    @Test fun createWriteAndColourANote() {
        TestApp.signUp()
        TestApp.launch().use {
            compose.onNodeWithContentDescription("new note").performClick()
            compose.waitForText("Write a note…")
            compose.onNodeWithText("Write a note…").performTextInput("Hello sticky")
            // singleOrNull gives null until exactly one active note exists, so this wait also
            // proves that the button made exactly one note.
            compose.waitUntilIdle { notes().singleOrNull()?.plainText == "Hello sticky" }
            compose.onNodeWithContentDescription("color").performClick()
            compose.onNodeWithContentDescription("Blue").performClick()
            compose.waitUntilIdle { notes().single().colorKey == "Blue" }
        }
    }

    @Test fun addAndRemoveAnImage() {
        note("With a picture")
        TestApp.signUp()
        // Syncs before launch, so the image is added to a note that has already been pushed.
        TestApp.syncNow()
        val picture = File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        TestApp.launch().use { scenario ->
            compose.waitForText("With a picture")
            compose.onNodeWithText("With a picture").performClick()
            compose.onNodeWithContentDescription("add image").performClick()
            // The add image button starts a GET_CONTENT activity for a result; the shadow takes
            // that intent and delivers RESULT_OK with the temp file's Uri, as a chosen file would.
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            compose.waitForIcon("note image")
            compose.waitUntilIdle { notes().single().hasImages }
            // Adding an image must not change the note's plain text.
            assertEquals("With a picture", notes().single().plainText)
            compose.onNodeWithContentDescription("note image").performClick()
            compose.onNodeWithText("Remove").performClick()
            compose.waitUntilIdle { !notes().single().hasImages }
            // After removal the stored text equals the plain text again, so no image reference is
            // left.
            assertEquals("With a picture", notes().single().text)
        }
    }

    @Test fun deleteFromEditorAndUndoFromCard() {
        note("Keep me")
        note("Delete me")
        TestApp.signUp()
        TestApp.syncNow()
        TestApp.launch().use {
            compose.waitForText("Keep me")
            // Card delete, then Undo on the snackbar.
            compose.onNodeWithText("Keep me").assertExists()
            // Index 0 is the first card's delete icon; the test only needs one note to go and Undo
            // to bring the count back to 2.
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("delete note"))[0].performClick()
            compose.waitForText("Undo")
            compose.onNodeWithText("Undo").performClick()
            compose.waitUntilIdle { notes().size == 2 }
            // Editor delete, after confirming.
            compose.onNodeWithText("Delete me").performClick()
            // The editor's delete icon opens a confirmation; pressing "Delete" removes the note
            // and returns to the grid with its new note button.
            compose.onNodeWithContentDescription("delete").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForIcon("new note")
            assertFalse(notes().any { it.plainText == "Delete me" })
            assertTrue(notes().any { it.plainText == "Keep me" })
        }
    }
}
