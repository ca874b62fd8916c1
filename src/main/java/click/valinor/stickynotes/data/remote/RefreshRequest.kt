/*
 * Serializable wrapper holding one refreshToken string, required when decoded, since it has no
 * default.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
