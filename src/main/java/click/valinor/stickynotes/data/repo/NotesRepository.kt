/*
 * Keeps note rows in the DAO and applies each edit as a copy of the stored row, marking it pending
 * for sync and calling onLocalChange after the write. Every id-based read or edit first resolves
 * the id through NoteDao.swappedIds, so a local id still works after sync swaps it. Text and image
 * edits parse the stored text with NoteContentCodec, change plain text, images or order, and write
 * it back with textDirty set. Rows pending delete ignore edits, and rows pending create stay
 * pending create.
 */
package click.valinor.stickynotes.data.repo

import click.valinor.stickynotes.data.local.NoteDao
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.domain.content.NoteContent
import click.valinor.stickynotes.domain.content.NoteContentCodec
import kotlinx.coroutines.flow.Flow
import java.util.UUID

// Sync states: 1 = pending create, 2 = pending update, 3 = pending delete.
class NotesRepository(private val dao: NoteDao, private val onLocalChange: () -> Unit) {
    fun observeNotes(): Flow<List<NoteEntity>> = dao.observeActive()
    fun observeNote(id: String): Flow<NoteEntity?> = dao.observeById(id)
    suspend fun getNote(id: String): NoteEntity? = dao.getById(current(id))
    suspend fun noteContent(id: String): NoteContent? =
        dao.getById(current(id))?.let { NoteContentCodec.parse(it.text) }

    suspend fun createNote(colorKey: String = "Yellow"): String {
        val now = System.currentTimeMillis()
        val id = "${NoteEntity.LOCAL_ID_PREFIX}${UUID.randomUUID()}"
        // The LOCAL_ID_PREFIX on the id marks the note as local-only, and its state starts at
        // PENDING_CREATE.
        dao.upsert(NoteEntity(id, "", "", false, colorKey, null, null, null, null, now, now, null, NoteEntity.PENDING_CREATE, true))
        onLocalChange(); return id
    }
    suspend fun updateText(id: String, newPlainText: String) {
        val c = dao.getById(current(id)) ?: return
        // A dirty row with unchanged text is still rewritten, which refreshes updatedAt.
        if (c.syncState == NoteEntity.PENDING_DELETE || (c.plainText == newPlainText && !c.textDirty)) return
        val content = NoteContentCodec.parse(c.text)
        // Only the plain text changes; the codec reuses the parsed images and their order.
        dao.upsert(c.copy(plainText = newPlainText, text = NoteContentCodec.write(newPlainText, content.images, content.imageOrder), textDirty = true, syncState = pendingStateFor(c), updatedAt = System.currentTimeMillis()))
        onLocalChange()
    }
    suspend fun updateColor(id: String, colorKey: String) {
        val c = dao.getById(current(id)) ?: return
        if (c.syncState == NoteEntity.PENDING_DELETE || c.colorKey == colorKey) return
        dao.upsert(c.copy(colorKey = colorKey, syncState = pendingStateFor(c), updatedAt = System.currentTimeMillis()))
        onLocalChange()
    }
    /** Adds [bytes] as a new image at the end of the note; returns its id, or null if the note can't take it. */
    suspend fun addImage(id: String, bytes: ByteArray): String? {
        val c = dao.getById(current(id)) ?: return null
        if (c.syncState == NoteEntity.PENDING_DELETE) return null
        val content = NoteContentCodec.parse(c.text)
        val imageId = UUID.randomUUID().toString()
        // With imageOrder [a], the new image is appended, giving [a, new].
        val images = content.images + (imageId to bytes)
        dao.upsert(c.copy(text = NoteContentCodec.write(content.plainText, images, content.imageOrder + imageId), hasImages = true, textDirty = true, syncState = pendingStateFor(c), updatedAt = System.currentTimeMillis()))
        onLocalChange(); return imageId
    }
    suspend fun removeImage(id: String, imageId: String) {
        val c = dao.getById(current(id)) ?: return
        if (c.syncState == NoteEntity.PENDING_DELETE) return
        val content = NoteContentCodec.parse(c.text)
        // An unknown imageId returns without writing or notifying.
        if (!content.images.containsKey(imageId)) return
        val images = content.images - imageId
        // Removing the last image sets hasImages back to false.
        dao.upsert(c.copy(text = NoteContentCodec.write(content.plainText, images, content.imageOrder - imageId), hasImages = images.isNotEmpty(), textDirty = true, syncState = pendingStateFor(c), updatedAt = System.currentTimeMillis()))
        onLocalChange()
    }
    suspend fun deleteNote(id: String): NoteEntity? {
        val c = dao.getById(current(id)) ?: return null
        // Notes never synced are removed outright; others are marked for deletion.
        if (c.syncState == NoteEntity.PENDING_CREATE) dao.deleteById(id) else dao.upsert(c.copy(syncState = NoteEntity.PENDING_DELETE, updatedAt = System.currentTimeMillis()))
        // Returns the row as it was before deletion, so restoreNote can write it back.
        onLocalChange(); return c
    }
    /**
     * Writes the entity exactly as given, including its old syncState.
     */
    suspend fun restoreNote(entity: NoteEntity) { dao.upsert(entity); onLocalChange() }
    /** The id a note has now: a local-* id the sync swapped for a server id resolves to that id. */
    private fun current(id: String): String = NoteDao.swappedIds[id] ?: id
    /**
     * A state of 2 or 3 maps to 2, and 1 stays 1; callers reject 3 before this runs.
     */
    private fun pendingStateFor(entity: NoteEntity): Int =
        if (entity.syncState != NoteEntity.PENDING_CREATE) NoteEntity.PENDING_UPDATE else NoteEntity.PENDING_CREATE
}
