/*
 * Carries the tokens and optional account fields decoded from an authentication response.
 */
package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails without accessToken or refreshToken; other absent fields default to null or
 * false.
 */
@Serializable
data class AuthResponseDto(
    val userId: String? = null,
    val email: String? = null,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String? = null,
    val isGuest: Boolean = false,
)
