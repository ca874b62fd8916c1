/*
 * Serializable request body for AI settings; every field is nullable and defaults to null.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAiSettingsRequest(
    val baseUrl: String? = null,
    val model: String? = null,
    val apiKey: String? = null
)
