package click.valinor.stickynotes.data.remote

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp authenticator: on a 401, ask [SessionManager] for a fresh access token (which
 * itself handles the refresh-token retry) and replay the request with it.
 */
class TokenAuthenticator(
    private val sessionManager: SessionManager,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // A request sent without Authorization was never authenticated, so its 401 is passed
        // through unchanged.
        val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ") ?: return null
        // Don't loop forever if even the replayed request is rejected.
        if (response.responseCount() >= 2) return null
        val fresh = sessionManager.refreshBlocking(failedToken) ?: return null
        return response.request.newBuilder()
            .header("Authorization", "Bearer $fresh")
            .build()
    }

    /**
     * Counts this response plus its priors, so 2 means one replay was already rejected.
     */
    private fun Response.responseCount(): Int {
        var count = 1
        var prior = priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }
}
