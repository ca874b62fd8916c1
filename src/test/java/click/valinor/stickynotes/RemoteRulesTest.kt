/*
 * Tests the sync and auth rules against ScriptedBackend. Its answers map keys of method and path
 * to response builders, and its requests list records each call the app made, including the query.
 * Before each test the backend is reset and a session holding access-1 and refresh-1 is saved. A
 * test then plants rows with put or chats, scripts the replies it needs, and runs one sync pass or
 * one repository or API call. The assertions read Room rows, syncPrefs cursors and session manager
 * state afterwards. Several compare the exact request list to show which calls were made and which
 * were skipped.
 */
package click.valinor.stickynotes

import click.valinor.stickynotes.ScriptedBackend.Companion.json
import click.valinor.stickynotes.ScriptedBackend.Companion.note
import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.data.prefs.Session
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** SyncEngine, SessionManager with TokenAuthenticator, and ChatRepository against a scripted backend. */
@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    companion object {
        val backend = ScriptedBackend()
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(backend.url)
    }

    private val c get() = TestApp.container
    private val notes get() = c.database.noteDao()
    private val chats get() = c.database.chatDao()
    private fun pass() = runBlocking { c.syncEngine.runPass() }
    private fun row(id: String) = runBlocking { notes.getById(id) }
    private fun put(id: String, text: String, state: Int, updatedAt: Long = 0) = runBlocking {
        // The final flag is true for any state other than 0, so pending rows start out marked as
        // changed.
        notes.upsert(NoteEntity(id, text, text, false, "Yellow", null, null, null, null, 0, updatedAt, 1, state, state != 0))
    }

    @Before fun signedIn() {
        backend.reset()
        runBlocking { c.tokenStore.save(Session("u", "e@x.io", "access-1", "refresh-1")) }
    }

    @Test fun pushCreatesUpdatesAndDeletesThenPullAdvancesTheCursor() {
        put("local-a", "A", NoteEntity.PENDING_CREATE)
        put("b", "B", NoteEntity.PENDING_UPDATE)
        put("c", "C", NoteEntity.PENDING_DELETE)
        backend.answers["POST notes"] = { json(note("a1", "A")) }
        backend.answers["PATCH notes/b"] = { json(note("b", "B", version = 2)) }
        backend.answers["DELETE notes/c"] = { MockResponse().setResponseCode(204) }
        backend.answers["GET notes/sync"] = { json("""{"serverTime":"T1","upserts":[],"deletedIds":[]}""") }
        // The pass returns true; the created note is re-keyed from its local id to the server's a1
        // and marked SYNCED.
        assertTrue(pass())
        assertNull(row("local-a"))
        assertEquals(NoteEntity.SYNCED, row("a1")!!.syncState)
        // The PATCH reply's version 2 is stored and the dirty flag is cleared.
        assertEquals(2L, row("b")!!.version)
        assertFalse(row("b")!!.textDirty)
        assertNull(row("c"))
        // The sync response's serverTime becomes the cursor, and the next pass sends it as since.
        assertEquals("T1", runBlocking { c.syncPrefs.notesCursor() })
        pass()
        assertTrue("GET notes/sync?since=T1" in backend.requests)
    }

    @Test fun editsAndDeletesMadeWhileACreateIsInFlightAreKept() {
        put("local-e", "first", NoteEntity.PENDING_CREATE)
        put("local-d", "doomed", NoteEntity.PENDING_CREATE)
        // The answer runs while the POST is in flight: it edits local-e or deletes local-d in the
        // DAO before replying, as if the user acted during the request.
        backend.answers["POST notes"] = { request ->
            val edited = request.body.readUtf8().contains("first")
            runBlocking { if (edited) notes.upsert(notes.getById("local-e")!!.copy(text = "second")) else notes.deleteById("local-d") }
            json(note(if (edited) "e1" else "d1", "x"))
        }
        pass()
        // The re-keyed e1 keeps the newer text and is queued as PENDING_UPDATE, while d1 becomes a
        // PENDING_DELETE tombstone instead of vanishing.
        assertEquals("second", row("e1")!!.text)
        assertEquals(NoteEntity.PENDING_UPDATE, row("e1")!!.syncState)
        assertEquals(NoteEntity.PENDING_DELETE, row("d1")!!.syncState)
    }

    @Test fun editsAimedAtTheLocalIdAfterTheCreateLandOnTheServerNote() = runBlocking {
        put("local-g", "typed", NoteEntity.PENDING_CREATE)
        backend.answers["POST notes"] = { json(note("g1", "typed")) }
        c.syncEngine.runPass()
        // updateText still names the old local id; the repository applies it to g1 and leaves no
        // local-g row.
        c.notesRepository.updateText("local-g", "typed more")
        assertNull(row("local-g"))
        assertEquals("typed more", row("g1")!!.plainText)
        assertEquals(NoteEntity.PENDING_UPDATE, row("g1")!!.syncState)
    }

    @Test fun notFoundDropsTheRowServerErrorsKeepItPending() {
        // No answer is scripted for these two ids, and both rows are dropped, which is the
        // not-found case the test name describes.
        put("gone", "G", NoteEntity.PENDING_UPDATE)
        put("gone2", "G2", NoteEntity.PENDING_DELETE)
        put("local-f", "F", NoteEntity.PENDING_CREATE)
        // A 503 on create leaves local-f pending for a later pass, and the pass still returns
        // true.
        backend.answers["POST notes"] = { json("""{"error":"down"}""", 503) }
        assertTrue(pass())
        assertNull(row("gone"))
        assertNull(row("gone2"))
        assertEquals(NoteEntity.PENDING_CREATE, row("local-f")!!.syncState)
    }

    @Test fun pullSkipsDirtyAndNewerRowsAppliesDeletionsAndKeepsTheCursorOnFailure() {
        put("dirty", "mine", NoteEntity.PENDING_UPDATE)
        // updatedAt of Long.MAX_VALUE makes the local row newer than any server copy, so the pull
        // must not overwrite it.
        put("newer", "local", NoteEntity.SYNCED, updatedAt = Long.MAX_VALUE)
        put("deleted", "x", NoteEntity.SYNCED)
        // The push of "dirty" fails with 500, so the row is still pending when the pull arrives
        // and the server's "theirs" is skipped.
        backend.answers["PATCH notes/dirty"] = { json("", 500) }
        backend.answers["GET notes/sync"] = {
            json("""{"serverTime":"T2","upserts":[${note("dirty", "theirs")},${note("newer", "old")},${note("n", "new")}],"deletedIds":["deleted"]}""")
        }
        pass()
        assertEquals("mine", row("dirty")!!.text)
        assertEquals("local", row("newer")!!.text)
        assertEquals("new", row("n")!!.plainText)
        assertNull(row("deleted"))
        // A failed pull makes runPass return false and leaves the cursor at T2.
        backend.answers["GET notes/sync"] = { json("", 500) }
        assertFalse(pass())
        assertEquals("T2", runBlocking { c.syncPrefs.notesCursor() })
    }

    @Test fun chatPushReplacesThePendingMessageAndPullAppliesChanges() {
        runBlocking { chats.upsert(ChatMessageEntity("local-m", "user", "hi", false, 1, 1, ChatMessageEntity.PENDING_CREATE)) }
        runBlocking { chats.upsert(ChatMessageEntity("old", "user", "bye", false, 1, 1, ChatMessageEntity.SYNCED)) }
        backend.answers["POST chat/messages"] = {
            json("""{"userMessage":{"id":"m1","content":"hi"},"assistantMessage":{"id":"m2","role":"assistant","content":"yo"}}""")
        }
        // The pull adds m3 and deletes "old", which was SYNCED locally.
        backend.answers["GET chat/sync"] = { json("""{"serverTime":"C1","upserts":[{"id":"m3","content":"other"}],"deletedIds":["old"]}""") }
        assertTrue(pass())
        // local-m is gone: the push stored the server's m1 and the reply m2 in its place.
        assertEquals(listOf("m1", "m2", "m3"), runBlocking { chats.observeAll().first() }.map { it.id }.sorted())
        assertEquals("C1", runBlocking { c.syncPrefs.chatCursor() })
    }

    @Test fun chatDeleteOfALocalIdNeedsNoServerAndNotFoundCountsAsDeleted() = runBlocking {
        chats.upsert(ChatMessageEntity("local-x", "user", "a", false, 1, 1, ChatMessageEntity.PENDING_CREATE))
        chats.upsert(ChatMessageEntity("s404", "user", "b", false, 1, 1, ChatMessageEntity.SYNCED))
        chats.upsert(ChatMessageEntity("s500", "user", "c", false, 1, 1, ChatMessageEntity.SYNCED))
        backend.answers["DELETE chat/messages/s500"] = { json("""{"error":"Try later."}""", 500) }
        // A local-only id is removed with no request, as the request list at the end shows.
        assertNull(c.chatRepository.deleteMessage("local-x"))
        // s404 has no scripted answer; its reply counts as deleted and returns null.
        assertNull(c.chatRepository.deleteMessage("s404"))
        // Any other failure returns the server's error text and keeps the row.
        assertEquals("Try later.", c.chatRepository.deleteMessage("s500"))
        assertEquals(listOf("s500"), chats.observeAll().first().map { it.id })
        assertEquals(listOf("DELETE chat/messages/s404", "DELETE chat/messages/s500"), backend.requests)
    }

    @Test fun rejectedTokenIsRefreshedOnceAndReplayedButNotTwice() = runBlocking {
        // Only the refreshed token access-2 is accepted; access-1 gets 401.
        backend.answers["GET settings/ai"] = { r -> if (r.getHeader("Authorization") == "Bearer access-2") json("{}") else json("", 401) }
        backend.answers["POST auth/refresh"] = { json("""{"accessToken":"access-2","refreshToken":"refresh-2"}""") }
        // The first call is refused, refreshed and replayed, so the caller sees success and the
        // session now holds refresh-2.
        assertTrue(c.api.getAiSettings().isSuccessful)
        assertEquals("refresh-2", c.sessionManager.session.value!!.refreshToken)
        // With every attempt refused, the token is refreshed once and the call replayed once, and
        // then the 401 is returned.
        backend.answers["GET settings/ai"] = { json("", 401) }
        backend.requests.clear()
        assertEquals(401, c.api.getAiSettings().code())
        assertEquals(listOf("GET settings/ai", "POST auth/refresh", "GET settings/ai"), backend.requests)
    }

    @Test fun refreshReusesARotatedTokenAndKeepsTheSessionOnServerOrNetworkFailure() {
        // A token older than the current one returns the current access-1 with no request, since
        // the session has already rotated.
        assertEquals("access-1", c.sessionManager.refreshBlocking("an-older-token"))
        assertTrue(backend.requests.isEmpty())
        backend.answers["POST auth/refresh"] = { json("", 503) }
        // A server error and a dropped connection both return null but keep access-1 in the
        // session.
        assertNull(c.sessionManager.refreshBlocking("access-1"))
        backend.answers["POST auth/refresh"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        assertNull(c.sessionManager.refreshBlocking("access-1"))
        assertEquals("access-1", c.sessionManager.accessToken())
    }

    @Test fun refusedRefreshClearsTheSessionAndSignalsExpiryOnce() = runBlocking {
        val signals = CopyOnWriteArrayList<Unit>()
        // UNDISPATCHED starts collecting at once, before the first refresh, so no signal is
        // missed.
        val collector = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            c.sessionManager.sessionExpired.collect { signals += it }
        }
        backend.answers["POST auth/refresh"] = { json("""{"error":"revoked"}""", 401) }
        assertNull(c.sessionManager.refreshBlocking("access-1"))
        assertNull(c.sessionManager.session.value)
        // A second session is then refused as well, yet the collector must end up with exactly one
        // signal.
        c.tokenStore.save(Session("u", null, "access-3", "refresh-3"))
        assertNull(c.sessionManager.refreshBlocking("access-3"))
        // Gives the collector on Dispatchers.Default time to receive any signal before they are
        // counted.
        delay(300)
        collector.cancel()
        assertEquals(1, signals.size)
    }

    @Test fun a401WithoutAuthorizationIsNotRetried() = runBlocking {
        // With no session the login request has no Authorization header, so its 401 is returned as
        // the error text after a single request.
        c.tokenStore.clear()
        backend.answers["POST auth/login"] = { json("""{"error":"Wrong email or password."}""", 401) }
        assertEquals("Wrong email or password.", c.authRepository.login("a@b.co", "password1"))
        assertEquals(listOf("POST auth/login"), backend.requests)
    }
}
