package click.valinor.stickynotes.data.remote

import kotlinx.serialization.Serializable

/** The claimed account's email. */
@Serializable
data class ClaimResponse(val email: String)
