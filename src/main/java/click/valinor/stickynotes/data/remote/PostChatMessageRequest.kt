/*
 * Serializable payload holding one content string, which must be present when decoded, since it
 * has no default.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PostChatMessageRequest(
    val content: String,
)
