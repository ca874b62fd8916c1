package click.valinor.stickynotes.data.prefs

import kotlinx.serialization.Serializable

/**
 * The signed-in user and their tokens, stored encrypted by [TokenStore] as JSON.
 */
@Serializable
data class Session(
    val userId: String? = null,
    val email: String? = null,
    val accessToken: String,
    val refreshToken: String,
    val isGuest: Boolean = false,
)
