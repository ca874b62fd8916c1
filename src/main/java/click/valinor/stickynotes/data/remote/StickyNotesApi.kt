/*
 * Declares the suspend HTTP calls for auth, notes, chat and AI settings; every one returns a
 * Retrofit Response, so callers read the status code and nullable body themselves rather than
 * catching HTTP errors.
 */
package click.valinor.stickynotes.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit interface for the sticky-notes API. */
interface StickyNotesApi {

    @POST("auth/register")
    suspend fun register(@Body body: AuthRequest): Response<AuthResponseDto>

    @POST("auth/login")
    suspend fun login(@Body body: AuthRequest): Response<AuthResponseDto>

    /**
     * SessionManager calls this under its mutex with the stored refresh token; a successful body
     * replaces both tokens, and a 4xx other than 408 or 429 clears the session.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<AuthResponseDto>

    @POST("auth/logout")
    suspend fun logout(@Body body: LogoutRequest): Response<Unit>

    @POST("auth/guest")
    suspend fun guest(): Response<AuthResponseDto>

    @POST("auth/claim")
    suspend fun claim(@Body body: ClaimRequest): Response<ClaimResponse>

    /**
     * Retrofit leaves a null since out of the query string entirely.
     */
    @GET("notes/sync")
    suspend fun syncNotes(@Query("since") since: String?): Response<NotesSyncResponse>

    /**
     * Creation reuses the patch request body, so one DTO serves both new and edited notes.
     */
    @POST("notes")
    suspend fun createNote(@Body body: NotePatchRequest): Response<NoteDto>

    @PATCH("notes/{id}")
    suspend fun patchNote(@Path("id") id: String, @Body body: NotePatchRequest): Response<NoteDto>

    @DELETE("notes/{id}")
    suspend fun deleteNote(@Path("id") id: String): Response<Unit>

    @GET("chat/sync")
    suspend fun syncChat(@Query("since") since: String?): Response<ChatSyncResponse>

    @POST("chat/messages")
    suspend fun postChatMessage(@Body body: PostChatMessageRequest): Response<PostChatMessageResponse>

    @DELETE("chat/messages/{id}")
    suspend fun deleteChatMessage(@Path("id") id: String): Response<Unit>

    @DELETE("chat/messages")
    suspend fun clearChat(): Response<Unit>

    @GET("settings/ai")
    suspend fun getAiSettings(): Response<AiSettingsDto>

    @PUT("settings/ai")
    suspend fun updateAiSettings(@Body body: UpdateAiSettingsRequest): Response<AiSettingsDto>

    @DELETE("settings/ai/key")
    suspend fun deleteAiKey(): Response<Unit>
}
