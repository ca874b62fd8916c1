package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/** Create or partial update: a null field is left out of the body and so left unchanged. */
@Serializable
data class NotePatchRequest(
    val text: String? = null,
    val color: String? = null,
)
