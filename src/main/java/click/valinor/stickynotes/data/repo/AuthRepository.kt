package click.valinor.stickynotes.data.repo

import click.valinor.stickynotes.data.local.AppDatabase
import click.valinor.stickynotes.data.prefs.Session
import click.valinor.stickynotes.data.prefs.SyncPrefs
import click.valinor.stickynotes.data.prefs.TokenStore
import click.valinor.stickynotes.data.remote.ApiResult
import click.valinor.stickynotes.data.remote.AuthRequest
import click.valinor.stickynotes.data.remote.AuthResponseDto
import click.valinor.stickynotes.data.remote.ClaimRequest
import click.valinor.stickynotes.data.remote.ClaimResponse
import click.valinor.stickynotes.data.remote.LogoutRequest
import click.valinor.stickynotes.data.remote.SessionManager
import click.valinor.stickynotes.data.remote.StickyNotesApi
import click.valinor.stickynotes.data.remote.safeApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Orchestrates authentication: register/login persist the [Session] (tokens + user) and
 * clear the unauthorized gate; [logout] revokes the refresh token server-side, clears the
 * session, resets sync state and wipes local notes.
 */
class AuthRepository(
    private val api: StickyNotesApi,
    private val tokenStore: TokenStore,
    private val sessionManager: SessionManager,
    private val database: AppDatabase,
    private val syncPrefs: SyncPrefs,
    private val onSignedIn: () -> Unit,
) {
    suspend fun login(email: String, password: String): String? =
        applyAuth(safeApiCall { api.login(AuthRequest(email, password)) })

    suspend fun register(email: String, password: String): String? =
        applyAuth(safeApiCall { api.register(AuthRequest(email, password)) })

    /** Starts an anonymous guest session. */
    suspend fun continueAsGuest(): String? = applyAuth(safeApiCall { api.guest() })

    /** Upgrades the current guest in place to a full account; id and tokens are preserved. */
    suspend fun claim(email: String, password: String): String? {
        val result: ApiResult<ClaimResponse> = safeApiCall { api.claim(ClaimRequest(email, password)) }
        return if (result is ApiResult.Success) {
            // Only an existing session is updated. If none is stored, a successful claim still
            // returns null and saves nothing. The id and tokens come from the current session, and
            // only the email and guest flag are replaced.
            tokenStore.session.value?.let {
                tokenStore.save(it.copy(email = result.data.email, isGuest = false))
            }
            // As with applyAuth, null signals success.
            null
        } else {
            result.errorMessage
        }
    }

    /** Returns null on success, or a user-facing error message. */
    private suspend fun applyAuth(result: ApiResult<AuthResponseDto>): String? = when (result) {
        is ApiResult.Success -> {
            val data = result.data
            // The session is saved before the gate reset and onSignedIn, so both run with the new
            // tokens already stored.
            tokenStore.save(
                Session(data.userId, data.email, data.accessToken, data.refreshToken, data.isGuest),
            )
            sessionManager.resetUnauthorizedGate()
            onSignedIn()
            null
        }
        else -> result.errorMessage
    }

    suspend fun logout() {
        // The revoke result is ignored, so the local state below is cleared whatever the server
        // returns. A missing or blank refresh token skips the network call entirely.
        tokenStore.session.value?.refreshToken?.let { refresh ->
            if (refresh.isNotBlank()) safeApiCall { api.logout(LogoutRequest(refresh)) }
        }
        tokenStore.clear()
        syncPrefs.clearSyncState()
        // Wipe local notes so the next account on this device starts with a clean slate.
        withContext(Dispatchers.IO) { database.clearAllTables() }
    }
}
