/*
 * Serializable chat message; every field except id has a default, so a missing role becomes user.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: String,
    val role: String = "user",
    val content: String = "",
    val isError: Boolean = false,
    val createdAt: String = "",
    val updatedAt: String = "",
)
