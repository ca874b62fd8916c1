package click.valinor.stickynotes.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local row for a note. Ids starting with [LOCAL_ID_PREFIX] are replaced by the
 * server-assigned id through [NoteDao.swapId].
 */
@Entity(tableName = "local_notes")
data class NoteEntity(
    @PrimaryKey val id: String, // server id, or local-* before a create lands
    val text: String,
    @ColumnInfo(name = "plain_text") val plainText: String,
    @ColumnInfo(name = "has_images") val hasImages: Boolean,
    @ColumnInfo(name = "color_key") val colorKey: String,
    @ColumnInfo(name = "position_x") val positionX: Double?,
    @ColumnInfo(name = "position_y") val positionY: Double?,
    val width: Double?,
    val height: Double?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    val version: Long?,
    @ColumnInfo(name = "sync_state") val syncState: Int,
    @ColumnInfo(name = "text_dirty") val textDirty: Boolean,
) {
    /**
     * The NoteDao queries use these numbers as literals, so renumbering means editing those
     * queries too.
     */
    companion object {
        const val SYNCED = 0 // in step with the server
        const val PENDING_CREATE = 1 // create owed
        const val PENDING_UPDATE = 2 // update owed
        /**
         * The tombstone is hidden from observeActive and getActive but still returned by
         * getPending until the delete is sent.
         */
        const val PENDING_DELETE = 3 // tombstone; delete owed
        const val LOCAL_ID_PREFIX = "local-"
    }
}
