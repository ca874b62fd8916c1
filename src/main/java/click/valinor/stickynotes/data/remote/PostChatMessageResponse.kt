/*
 * Serializable pair of ChatMessageDto values; userMessage and assistantMessage are both required
 * when decoded, having no defaults.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PostChatMessageResponse(
    val userMessage: ChatMessageDto,
    val assistantMessage: ChatMessageDto,
)
