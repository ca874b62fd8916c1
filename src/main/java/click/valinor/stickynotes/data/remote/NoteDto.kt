package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id is required; text is the note's `Text` field (plain or the image envelope) and color
 * its color name.
 */
@Serializable
data class NoteDto(
    val id: String,
    val text: String = "",
    val color: String = "Yellow",
    val positionX: Double? = null,
    val positionY: Double? = null,
    val width: Double? = null,
    val height: Double? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val version: Long? = null,
)
