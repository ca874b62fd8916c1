@file:JvmName("ChatRepositoryKt")

package click.valinor.stickynotes.data.repo

import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.remote.ChatMessageDto
import click.valinor.stickynotes.domain.ServerTime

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
