package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/** Body of register and login. */
@Serializable
data class AuthRequest(val email: String, val password: String)
