package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/** The email and password that turn the current guest into an account. */
@Serializable
data class ClaimRequest(val email: String, val password: String)
