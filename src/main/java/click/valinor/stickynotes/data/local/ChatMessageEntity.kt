/*
 * Room row for one chat message, whose sync_state records whether the server has confirmed it.
 */
package click.valinor.stickynotes.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One row of the local chat transcript mirror. */
@Entity(tableName = "local_chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: String,
    val role: String,
    val content: String,
    @ColumnInfo(name = "is_error") val isError: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    @ColumnInfo(name = "sync_state") val syncState: Int,
) {
    /**
     * ChatDao.getPending selects rows whose sync_state is not SYNCED, so any nonzero value counts
     * as owed to the server.
     */
    companion object {
        const val SYNCED = 0
        const val PENDING_CREATE = 1
    }
}
