package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/** The refresh token the server revokes. */
@Serializable
data class LogoutRequest(val refreshToken: String)
