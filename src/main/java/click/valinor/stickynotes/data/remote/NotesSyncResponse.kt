package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/**
 * serverTime must be present; missing upserts or deletedIds decode as empty lists.
 */
@Serializable
data class NotesSyncResponse(
    val serverTime: String,
    val upserts: List<NoteDto> = emptyList(),
    val deletedIds: List<String> = emptyList(),
)
