/*
 * Serializable AI settings payload; each field has a default, so absent JSON fields still decode.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AiSettingsDto(
    val baseUrl: String? = null,
    val model: String? = null,
    val apiKeyMasked: String? = null,
    val hasApiKey: Boolean = false,
    val updatedAt: String? = null,
)
