package click.valinor.stickynotes.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.ConcurrentHashMap

/**
 * The queries hard-code sync_state 0 and 3, which match NoteEntity.SYNCED and PENDING_DELETE.
 */
@Dao
interface NoteDao {

    /**
     * Notes the UI can show: every row except PENDING_DELETE tombstones.
     */
    @Query("SELECT * FROM local_notes WHERE sync_state != 3 ORDER BY updated_at DESC")
    fun observeActive(): Flow<List<NoteEntity>>

    /**
     * Same filter and order as observeActive. A limit of 20 returns the 20 most recently updated
     * non-tombstone notes.
     */
    @Query("SELECT * FROM local_notes WHERE sync_state != 3 ORDER BY updated_at DESC LIMIT :limit")
    suspend fun getActive(limit: Int): List<NoteEntity>

    @Query("SELECT * FROM local_notes WHERE id = :id")
    suspend fun getById(id: String): NoteEntity?

    @Query("SELECT * FROM local_notes WHERE id = :id")
    fun observeById(id: String): Flow<NoteEntity?>

    /** Rows with owed work: anything not SYNCED. */
    @Query("SELECT * FROM local_notes WHERE sync_state != 0")
    suspend fun getPending(): List<NoteEntity>

    @Upsert
    suspend fun upsert(note: NoteEntity)

    @Query("DELETE FROM local_notes WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Swap a local-* id for its server-assigned id in one transaction: delete the old
     * row, then upsert the replacement.
     */
    @Transaction
    suspend fun swapId(oldId: String, replacement: NoteEntity) {
        // Inside the transaction, observers see the swap only after commit, never both ids or
        // neither.
        deleteById(oldId)
        upsert(replacement)
        swappedIds[oldId] = replacement.id
    }

    @Query("DELETE FROM local_notes")
    suspend fun clearAll()

    companion object {
        /**
         * Each local-* id that swapId replaced, to its server id, so an editor still holding the
         * old id keeps writing to the same note.
         */
        val swappedIds = ConcurrentHashMap<String, String>()
    }
}
