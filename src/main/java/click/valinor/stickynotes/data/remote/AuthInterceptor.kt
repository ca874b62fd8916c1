package click.valinor.stickynotes.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the session's access token as a Bearer header; requests go out bare without one. */
class AuthInterceptor(private val sessionManager: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = sessionManager.accessToken() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
