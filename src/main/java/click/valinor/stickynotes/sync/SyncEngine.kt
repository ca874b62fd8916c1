package click.valinor.stickynotes.sync

import click.valinor.stickynotes.data.local.ChatDao
import click.valinor.stickynotes.data.local.NoteDao
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.data.prefs.SyncPrefs
import click.valinor.stickynotes.data.remote.ApiResult
import click.valinor.stickynotes.data.remote.NoteDto
import click.valinor.stickynotes.data.remote.NotePatchRequest
import click.valinor.stickynotes.data.remote.PostChatMessageRequest
import click.valinor.stickynotes.data.remote.SessionManager
import click.valinor.stickynotes.data.remote.StickyNotesApi
import click.valinor.stickynotes.data.remote.safeApiCall
import click.valinor.stickynotes.data.repo.toEntity
import click.valinor.stickynotes.domain.ServerTime
import click.valinor.stickynotes.domain.content.NoteContentCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The sync engine. The local DB is the source of truth for the UI; this
 * reconciles it with the server.
 *
 * ONE pass = push local changes → pull server changes → merge by timestamp. It runs:
 *  - in-session, via [triggerSoon] (a ~4s debounced trigger after a save, so rapid per-keystroke
 *    edits collapse into one pass) and via a [startForeground] loop (a periodic pass so changes
 *    from other devices appear without any local user action);
 *  - on demand, via [runPass].
 *
 * Push happens BEFORE pull so a fresh local edit is never overwritten by a stale server echo.
 *
 * Note sync states: 0 = clean, 1 = pending create, 2 = pending update, 3 = pending delete.
 */
class SyncEngine(
    internal val api: StickyNotesApi,
    private val noteDao: NoteDao,
    private val chatDao: ChatDao,
    private val syncPrefs: SyncPrefs,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope,
    private val onPassCompleted: suspend () -> Unit = {},
) {
    private val passMutex = Mutex()
    private var debounceJob: Job? = null
    private var loopJob: Job? = null

    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status

    // --- Foreground auto-sync -------------------------------------------------------------

    /** Start the periodic foreground pull loop (and kick an immediate pass). Idempotent. */
    fun startForeground() {
        // Repeated calls while the loop is alive keep the existing loop.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                runPass()
                // The wait starts after a pass finishes, so the period is the pass duration plus
                // 10 s.
                delay(PERIODIC_INTERVAL_MS)
            }
        }
    }

    fun stopForeground() {
        // Only the loop is cancelled; a debounced pass that is already scheduled still runs.
        loopJob?.cancel()
        loopJob = null
    }

    /** Debounced trigger — call after a local write. Coalesces bursts into one pass. */
    fun triggerSoon() {
        // Each call restarts the wait. Saves 1 s apart run a single pass 4 s after the last save.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            runPass()
        }
    }

    /** Fire a pass right away (e.g. on app resume). */
    fun triggerNow() {
        // Not debounced. If a pass is already running, this one is skipped by the tryLock in
        // runPass.
        scope.launch { runPass() }
    }

    // --- The pass -------------------------------------------------------------------------

    /**
     * One push→pull pass. Returns `true` on success (or no-op), `false` if the pass failed
     * (e.g. the session was rejected or a pull did not go through). Serialized by a Mutex so the
     * foreground loop and the debounced trigger never run concurrently.
     */
    suspend fun runPass(): Boolean {
        // When signed out, status is left untouched and onPassCompleted is not called.
        if (sessionManager.session.value == null) return true // signed out: nothing to do
        // A pass requested while another runs is dropped, not queued, and still reports success.
        // Changes it missed are picked up by the next loop tick or trigger.
        if (!passMutex.tryLock()) return true // another pass is already running
        _status.value = _status.value.copy(isSyncing = true)
        var ok = false
        var error = "sync pass failed"
        try {
            ok = doPass()
        } catch (e: Throwable) {
            ok = false
            error = e.toString()
        } finally {
            // The lock came from tryLock above and is released on every path. If doPass throws and
            // the lock stays held, every later call returns true without syncing.
            passMutex.unlock()
            // On failure the earlier lastSuccessAtMs is kept and lastError says what failed.
            // isSyncing is reset on every path.
            _status.value = SyncStatus(
                isSyncing = false,
                lastSuccessAtMs = if (ok) System.currentTimeMillis() else _status.value.lastSuccessAtMs,
                lastError = if (ok) null else error,
            )
        }
        // A completed (or no-op) pass may have changed the data — notify the owner
        // so it can refresh the home screen. Never fails.
        try {
            // This runs after the lock is released, and after failed passes as well as successful
            // ones.
            onPassCompleted()
        } catch (_: Throwable) {
        }
        return ok
    }

    private suspend fun doPass(): Boolean {
        // Push first, then pull, so a fresh local change beats a stale server echo.
        if (!pushPendingNotes()) return false
        val notesOk = pullNotes()
        // Chat push still runs when the notes pull failed. Only a rejected session during the
        // notes push skips chat entirely.
        if (!pushPendingChat()) return false
        val chatOk = pullChat()
        return notesOk && chatOk
    }

    // --- Notes: push ----------------------------------------------------------------------

    /** Returns `false` only when the session was rejected; other failures are retried next pass. */
    private suspend fun pushPendingNotes(): Boolean {
        for (note in noteDao.getPending()) {
            val ok = when (note.syncState) {
                NoteEntity.PENDING_CREATE -> pushCreate(note)
                NoteEntity.PENDING_UPDATE -> pushUpdate(note)
                NoteEntity.PENDING_DELETE -> pushDelete(note)
                else -> true
            }
            if (!ok) return false
        }
        return true
    }

    private suspend fun pushCreate(snapshot: NoteEntity): Boolean {
        val r = safeApiCall { api.createNote(NotePatchRequest(snapshot.text, snapshot.colorKey)) }
        if (r !is ApiResult.Success) {
            // A hard server rejection (4xx/5xx) or being offline would fail every pass — don't make
            // the whole flush fail because of one note; revisit on the next pass.
            return !(r is ApiResult.HttpError && r.isUnauthorized())
        }
        val server = r.data
        // The row is re-read after the request so edits or deletes made while it was in flight are
        // detected.
        val current = noteDao.getById(snapshot.id)
        when {
            // The user deleted it while the create was in flight → store it under the server id
            // with a pending-delete intent, and the next pass deletes it there.
            current == null -> noteDao.upsert(entityFromDto(server).copy(syncState = NoteEntity.PENDING_DELETE))
            // Deleted while in flight, but the push is still pending → delete the new server doc.
            current.syncState == NoteEntity.PENDING_DELETE -> {
                // The row now carries the server id, so the next pushDelete skips the "local-"
                // branch and calls deleteNote.
                noteDao.swapId(snapshot.id, current.copy(id = server.id, version = server.version))
                // stays pending delete → deleted on the next pass
            }
            // Unchanged since snapshot → take the server copy.
            current.text == snapshot.text && current.colorKey == snapshot.colorKey ->
                noteDao.swapId(snapshot.id, entityFromDto(server))
            // Edited meanwhile → migrate the identity but keep the newer state as pending update.
            else -> noteDao.swapId(
                snapshot.id,
                current.copy(id = server.id, version = server.version, syncState = NoteEntity.PENDING_UPDATE),
            )
        }
        return true
    }

    private suspend fun pushUpdate(snapshot: NoteEntity): Boolean {
        val r = safeApiCall {
            // Text is sent only when textDirty, otherwise null. colorKey is always sent.
            api.patchNote(snapshot.id, NotePatchRequest(if (snapshot.textDirty) snapshot.text else null, snapshot.colorKey))
        }
        if (r !is ApiResult.Success) {
            val http = r as? ApiResult.HttpError
            if (http != null && http.isUnauthorized()) return false
            // The local row is removed by id, including any edits made since the snapshot.
            if (http != null && http.code == 404) noteDao.deleteById(snapshot.id) // gone server-side
            return true
        }
        val server = r.data
        // If the row was deleted locally meanwhile, there is nothing to record.
        val current = noteDao.getById(snapshot.id) ?: return true
        // Clear the pending state only if nothing changed since the snapshot (and it wasn't deleted).
        if (current.syncState == NoteEntity.PENDING_UPDATE &&
            current.text == snapshot.text && current.colorKey == snapshot.colorKey
        ) {
            // If the row changed since the snapshot, it stays pending update and is pushed again
            // next pass.
            noteDao.upsert(
                current.copy(
                    updatedAt = ServerTime.parseMs(server.updatedAt),
                    version = server.version,
                    syncState = NoteEntity.SYNCED,
                    textDirty = false,
                ),
            )
        }
        return true
    }

    private suspend fun pushDelete(snapshot: NoteEntity): Boolean {
        // Ids with this prefix were never assigned by the server; pushCreate swaps them for the
        // server id.
        if (snapshot.id.startsWith(NoteEntity.LOCAL_ID_PREFIX)) {
            // Never reached the server → just drop it locally.
            noteDao.deleteById(snapshot.id)
            return true
        }
        val r = safeApiCall { api.deleteNote(snapshot.id) }
        when (r) {
            is ApiResult.Success -> noteDao.deleteById(snapshot.id)
            is ApiResult.HttpError -> {
                if (r.isUnauthorized()) return false
                if (r.code == 404) noteDao.deleteById(snapshot.id) // already gone server-side
                // any other failure → keep the pending delete; retried next pass
            }
            is ApiResult.NetworkError -> Unit
        }
        return true
    }

    // --- Notes: pull ----------------------------------------------------------------------

    private suspend fun pullNotes(): Boolean {
        // The cursor advances only after every upsert and delete in the response is applied. A
        // failure mid-batch refetches the same batch.
        val r = safeApiCall { api.syncNotes(syncPrefs.notesCursor()) }
        if (r !is ApiResult.Success) return false
        val response = r.data
        for (remote in response.upserts) {
            val local = noteDao.getById(remote.id)
            when {
                // Never touch a locally-dirty record in this pass — a local intent wins. Its newer
                // edits are flushed by THIS pass's earlier push step (it runs before pull); anything
                // made mid-pull will be reconciled on the next pass via its updatedAt/version.
                local == null || local.syncState == NoteEntity.SYNCED ->
                    if (local == null || local.updatedAt < ServerTime.parseMs(remote.updatedAt)) {
                        noteDao.upsert(entityFromDto(remote))
                    }
            }
        }
        // Server deletions are applied whatever the local syncState, including rows pending
        // update.
        for (id in response.deletedIds) {
            noteDao.deleteById(id)
        }
        syncPrefs.setNotesCursor(response.serverTime)
        return true
    }

    private fun entityFromDto(dto: NoteDto): NoteEntity {
        // Derive the body's searchable text + image flag from the (possibly rich) text.
        val content = NoteContentCodec.parse(dto.text)
        return NoteEntity(
            id = dto.id,
            text = dto.text,
            plainText = content.plainText,
            hasImages = content.images.isNotEmpty(),
            colorKey = dto.color,
            positionX = dto.positionX,
            positionY = dto.positionY,
            width = dto.width,
            height = dto.height,
            createdAt = ServerTime.parseMs(dto.createdAt),
            updatedAt = ServerTime.parseMs(dto.updatedAt),
            version = dto.version,
            syncState = NoteEntity.SYNCED,
            textDirty = false,
        )
    }

    // --- Chat: push -----------------------------------------------------------------------

    private suspend fun pushPendingChat(): Boolean {
        for (msg in chatDao.getPending()) {
            // Messages are posted one request each, in getPending order.
            val r = safeApiCall { api.postChatMessage(PostChatMessageRequest(msg.content)) }
            when (r) {
                is ApiResult.Success -> {
                    // The server echoes the stored user message + the assistant reply;
                    // replace the local message with both.
                    chatDao.applyPosted(msg.id, r.data.userMessage.toEntity(), r.data.assistantMessage.toEntity())
                }
                is ApiResult.HttpError -> {
                    // A rejected session stops the remaining messages; they stay pending.
                    if (r.isUnauthorized()) return false
                    // Other 4xx/5xx: keep the message pending and move on —
                    // never fail the whole notes+chat pass over one chat message; retry next pass.
                }
                is ApiResult.NetworkError -> Unit // offline — retry next pass
            }
        }
        return true
    }

    // --- Chat: pull -----------------------------------------------------------------------

    private suspend fun pullChat(): Boolean {
        val r = safeApiCall { api.syncChat(syncPrefs.chatCursor()) }
        if (r !is ApiResult.Success) return false
        val response = r.data
        for (remote in response.upserts) {
            // Chat rows are overwritten without a timestamp check, so the server copy always wins.
            chatDao.upsert(remote.toEntity())
        }
        for (id in response.deletedIds) {
            chatDao.deleteById(id)
        }
        syncPrefs.setChatCursor(response.serverTime)
        return true
    }

    private companion object {
        /**
         * DEBOUNCE_MS is the quiet time after the last triggerSoon. PERIODIC_INTERVAL_MS is the
         * idle gap between foreground loop passes.
         */
        const val DEBOUNCE_MS = 4_000L
        const val PERIODIC_INTERVAL_MS = 10_000L
    }
}
