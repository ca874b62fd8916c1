package click.valinor.stickynotes.data.repo

import click.valinor.stickynotes.data.local.ChatDao
import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.remote.ApiResult
import click.valinor.stickynotes.data.remote.ChatMessageDto
import click.valinor.stickynotes.data.remote.PostChatMessageRequest
import click.valinor.stickynotes.data.remote.StickyNotesApi
import click.valinor.stickynotes.data.remote.safeApiCall
import click.valinor.stickynotes.domain.ServerTime
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Chat messages are rendered from the local copy. Sending stores the user message locally,
 * posts it to the server and swaps in the server-issued messages; delete/clear are forwarded
 * to the server and applied locally on success.
 */
class ChatRepository(
    private val dao: ChatDao,
    private val api: StickyNotesApi,
    private val onLocalChange: () -> Unit,
) {
    fun observeMessages(): Flow<List<ChatMessageEntity>> = dao.observeAll()

    /**
     * Returns null on success, otherwise the error text.
     */
    suspend fun send(content: String): String? {
        // Insert the user message locally right away so the UI updates instantly.
        val now = System.currentTimeMillis()
        val localUser = ChatMessageEntity(
            id = "local-${UUID.randomUUID()}",
            role = "user",
            content = content,
            isError = false,
            createdAt = now,
            updatedAt = now,
            syncState = ChatMessageEntity.PENDING_CREATE,
        )
        dao.upsert(localUser)

        return when (val r = safeApiCall { api.postChatMessage(PostChatMessageRequest(content)) }) {
            is ApiResult.Success -> {
                val posted = r.data
                dao.applyPosted(
                    localId = localUser.id,
                    userMessage = posted.userMessage.toEntity(),
                    assistantMessage = posted.assistantMessage.toEntity(),
                )
                null
            }
            else -> {
                // On failure the "local-" row stays in place pending create rather than being
                // removed.
                onLocalChange()
                r.errorMessage
            }
        }
    }

    suspend fun deleteMessage(id: String): String? {
        // Ids with this prefix are only minted by send and never reached the server, so there is
        // nothing remote to delete.
        if (id.startsWith("local-")) {
            dao.deleteById(id)
            return null
        }
        return when (val r = safeApiCall { api.deleteChatMessage(id) }) {
            is ApiResult.Success -> {
                dao.deleteById(id)
                null
            }
            is ApiResult.HttpError -> {
                // A 404 means the server no longer has it, so the local copy is dropped and the
                // call counts as success.
                if (r.code == 404) dao.deleteById(id)
                if (r.code == 404) null else r.message
            }
            is ApiResult.NetworkError -> r.message
        }
    }

    /**
     * Local rows are cleared only after the server confirms; on failure they remain.
     */
    suspend fun clearAll(): String? = when (val r = safeApiCall { api.clearChat() }) {
        is ApiResult.Success -> {
            dao.clearAll()
            null
        }
        else -> r.errorMessage
    }
}

/**
 * Rows built from server data start clean (SYNCED); timestamps are parsed from the server's
 * strings.
 */
fun ChatMessageDto.toEntity() = ChatMessageEntity(
    id = id,
    role = role,
    content = content,
    isError = isError,
    createdAt = ServerTime.parseMs(createdAt),
    updatedAt = ServerTime.parseMs(updatedAt),
    syncState = ChatMessageEntity.SYNCED,
)
