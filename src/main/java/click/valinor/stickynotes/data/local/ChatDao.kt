package click.valinor.stickynotes.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * getPending treats any nonzero sync_state as owed, and chat only ever uses PENDING_CREATE.
 */
@Dao
interface ChatDao {

    /** Oldest-first for the transcript display. */
    @Query("SELECT * FROM local_chat_messages ORDER BY created_at ASC")
    fun observeAll(): Flow<List<ChatMessageEntity>>

    /** Messages queued for the server (PENDING_CREATE) in creation order, for flushing. */
    @Query("SELECT * FROM local_chat_messages WHERE sync_state != 0 ORDER BY created_at ASC")
    suspend fun getPending(): List<ChatMessageEntity>

    @Upsert
    suspend fun upsert(message: ChatMessageEntity)

    @Query("DELETE FROM local_chat_messages WHERE id = :id")
    suspend fun deleteById(id: String)

    /** Settle a server-posted pair atomically: replace the optimistic user row with the
     * server's confirmed rows and materialize the reply. */
    @Transaction
    suspend fun applyPosted(
        localId: String,
        userMessage: ChatMessageEntity,
        assistantMessage: ChatMessageEntity,
    ) {
        // The local row is deleted first so a differing server id leaves no duplicate. If the ids
        // match, the upsert below recreates the row.
        deleteById(localId)
        upsert(userMessage)
        upsert(assistantMessage)
    }

    @Query("DELETE FROM local_chat_messages")
    suspend fun clearAll()
}
