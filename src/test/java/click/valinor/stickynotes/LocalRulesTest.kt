/*
 * Checks the rules that local storage applies before any request. These cover how NotesRepository
 * moves a note's syncState on edit, delete, restore and image changes, how TokenStore keeps a
 * session through TokenCipher, and which SyncPrefs values clearSyncState wipes. The tests call the
 * repository, DAO and stores directly inside runBlocking, with no UI. The synced helper plants a
 * row already in SYNCED state, so each test can contrast a note that never reached a server with
 * one that did.
 */
package click.valinor.stickynotes

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.data.prefs.Session
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.data.prefs.TokenCipher
import click.valinor.stickynotes.data.prefs.TokenStore
import click.valinor.stickynotes.domain.content.NoteContentCodec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** NotesRepository's sync states and images, TokenStore's encrypted session, SyncPrefs. */
@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    companion object {
        /**
         * Uses a fixed URL in place of TestApp.backend(); none of these tests sends a request
         * itself.
         */
        @BeforeClass @JvmStatic fun host() = TestApp.prepare("http://127.0.0.1:9/api/v1/")
    }

    private val repo get() = TestApp.container.notesRepository
    private val dao get() = TestApp.container.database.noteDao()
    private fun row(id: String) = runBlocking { dao.getById(id) }
    private fun synced(id: String) = runBlocking {
        dao.upsert(NoteEntity(id, "old", "old", false, "Yellow", null, null, null, null, 1, 1, 1, NoteEntity.SYNCED, false))
    }

    @Test fun editsKeepPendingCreateAndMakeSyncedNotesPendingUpdate() = runBlocking {
        val fresh = repo.createNote()
        repo.updateText(fresh, "a")
        repo.updateColor(fresh, "Pink")
        // A note that was never pushed stays PENDING_CREATE through both text and colour edits.
        assertEquals(NoteEntity.PENDING_CREATE, row(fresh)!!.syncState)
        synced("s1")
        repo.updateText("s1", "new")
        // An edit to a SYNCED row makes it PENDING_UPDATE and flags its text as changed.
        assertEquals(NoteEntity.PENDING_UPDATE, row("s1")!!.syncState)
        assertTrue(row("s1")!!.textDirty)
    }

    @Test fun deletingRemovesNeverSyncedNotesAndTombstonesOthersWhichIgnoreEdits() = runBlocking {
        val fresh = repo.createNote()
        repo.deleteNote(fresh)
        // A note that was never synced is deleted outright rather than kept as a tombstone.
        assertNull(row(fresh))
        synced("s2")
        // deleteNote returns the row as it was, and restoreNote needs that row later to put it
        // back in SYNCED state.
        val before = repo.deleteNote("s2")!!
        assertEquals(NoteEntity.PENDING_DELETE, row("s2")!!.syncState)
        // The tombstone stays in the table but is left out of getActive.
        assertTrue(dao.getActive(10).isEmpty())
        repo.updateText("s2", "ignored")
        // Text edits to a PENDING_DELETE row are ignored.
        assertEquals("old", row("s2")!!.plainText)
        repo.restoreNote(before)
        assertEquals(NoteEntity.SYNCED, row("s2")!!.syncState)
    }

    @Test fun imagesAreAddedAndRemovedKeepingTheText() = runBlocking {
        synced("s3")
        // addImage returns the new image id; the stored text then lists that id in imageOrder
        // while its plain text stays "old".
        val imageId = repo.addImage("s3", byteArrayOf(7, 8))!!
        val withImage = row("s3")!!
        assertTrue(withImage.hasImages)
        assertEquals(NoteEntity.PENDING_UPDATE, withImage.syncState)
        assertEquals(listOf(imageId), NoteContentCodec.parse(withImage.text).imageOrder)
        assertEquals("old", NoteContentCodec.parse(withImage.text).plainText)
        repo.removeImage("s3", "unknown")
        // Removing an unknown image id leaves every field of the row unchanged.
        assertEquals(withImage, row("s3"))
        repo.removeImage("s3", imageId)
        assertFalse(row("s3")!!.hasImages)
        // Once the last image is removed, the stored text is the plain text again.
        assertEquals("old", row("s3")!!.text)
    }

    @Test fun tokenStoreRestoresItsSessionAndDropsOneThatDoesNotDecrypt() = runBlocking {
        val dataStore = PreferenceDataStoreFactory.create(produceFile = { File.createTempFile("auth", ".preferences_pb") })
        val session = Session("u1", "a@b.co", "access", "refresh", false)
        TokenStore(dataStore, TokenCipher()).save(session)
        // A fresh TokenStore on the same DataStore restores the saved session, so the session
        // lives in the file and not in the instance.
        assertEquals(session, TokenStore(dataStore, TokenCipher()).also { it.load() }.session.value)
        // Replaces the stored value with one that TokenCipher did not produce; load must then
        // yield no session instead of failing.
        dataStore.edit { it[stringPreferencesKey("session")] = "bm90IGVuY3J5cHRlZA==" }
        assertNull(TokenStore(dataStore, TokenCipher()).also { it.load() }.session.value)
    }

    @Test fun clearingSyncStateKeepsTheTheme() = runBlocking {
        val prefs = TestApp.container.syncPrefs
        prefs.setThemeMode(ThemeMode.DARK)
        prefs.setNotesCursor("c1")
        prefs.setChatCursor("c2")
        prefs.setWidgetNoteId("n1")
        // clearSyncState empties both cursors and the widget note id but leaves the theme
        // preference as it was.
        prefs.clearSyncState()
        assertNull(prefs.notesCursor())
        assertNull(prefs.chatCursor())
        assertNull(prefs.widgetNoteIdOnce())
        assertEquals(ThemeMode.DARK, prefs.themeMode.first())
    }
}
