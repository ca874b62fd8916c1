package click.valinor.stickynotes.data.remote

import click.valinor.stickynotes.data.prefs.Session
import click.valinor.stickynotes.data.prefs.TokenStore
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single owner of refresh-token retries. Given an access token the server rejected,
 * it refreshes once; every concurrent failing caller shares the same refreshed token.
 */
class SessionManager(
    private val tokenStore: TokenStore,
    private val refreshApi: () -> StickyNotesApi,
) {
    /**
     * Serializes refreshes so only one refresh call is in flight; callers queued behind it then
     * see the rotated token and skip their own refresh.
     */
    private val refreshMutex = Mutex()

    // Atomic so concurrent 401s (which run on OkHttp's thread pool, not a single coroutine)
    // can't both observe "not yet raised" and emit sessionExpired twice.
    private val unauthorizedRaised = AtomicBoolean(false)

    /**
     * A buffer of 1 lets tryEmit succeed from non-suspending code while a collector is busy. With
     * no replay, a signal emitted before anyone collects is lost.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired

    val session: StateFlow<Session?>
        get() = tokenStore.session

    /**
     * A blank token is reported as null, the same as having no session.
     */
    fun accessToken(): String? = tokenStore.session.value?.accessToken?.takeIf { it.isNotBlank() }

    /** Allow the next 401 to raise [sessionExpired] again (e.g. after a fresh login). */
    fun resetUnauthorizedGate() = unauthorizedRaised.set(false)

    /**
     * Called from OkHttp's authenticator thread. Returns a fresh access token, or null
     * to let the 401 propagate.
     *
     * - Token already rotated by a concurrent caller → just use it (no re-login needed).
     * - Refresh failed / session rejected with a prior token in hand → clear + sessionExpired.
     * - Transient/network failure → null, but keep the prior token so a re-login isn't forced.
     */
    fun refreshBlocking(failedAccessToken: String?): String? = runBlocking {
        refreshMutex.withLock {
            val current = tokenStore.session.value ?: return@runBlocking null
            // Another caller already rotated the token, so reuse it. A null failedAccessToken
            // skips this check and always refreshes.
            if (failedAccessToken != null && current.accessToken != failedAccessToken) {
                return@runBlocking current.accessToken
            }
            // Without a refresh token no retry is possible, so the session ends.
            if (current.refreshToken.isBlank()) return@runBlocking expire()

            return@runBlocking try {
                val resp = refreshApi().refresh(RefreshRequest(current.refreshToken))
                when {
                    resp.isSuccessful -> {
                        // A successful response with no body returns null but leaves the stored
                        // session untouched.
                        val body = resp.body() ?: return@runBlocking null
                        val next = current.copy(
                            accessToken = body.accessToken,
                            refreshToken = body.refreshToken,
                            email = body.email ?: current.email,
                            userId = body.userId ?: current.userId,
                            isGuest = body.isGuest,
                        )
                        // Saved while still holding the mutex, so queued callers see the new token
                        // at the rotation check.
                        tokenStore.save(next)
                        next.accessToken
                    }
                    // A 4xx means the refresh token itself was rejected. A timeout (408), a rate
                    // limit (429), 5xx and other codes keep the session for a later retry.
                    resp.code() in 400..499 && resp.code() != 408 && resp.code() != 429 -> expire()
                    else -> null
                }
            } catch (_: IOException) {
                null
            }
        }
    }

    private suspend fun expire(): String? {
        tokenStore.clear()
        // Only the first expiry emits until resetUnauthorizedGate reopens the gate. The session is
        // cleared every time.
        if (unauthorizedRaised.compareAndSet(false, true)) _sessionExpired.tryEmit(Unit)
        return null
    }
}
