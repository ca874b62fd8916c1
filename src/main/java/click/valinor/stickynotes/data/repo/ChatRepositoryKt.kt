@file:JvmName("ChatRepositoryKt")

package click.valinor.stickynotes.data.repo

import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.remote.ChatMessageDto
import click.valinor.stickynotes.domain.ServerTime

/**
 * Rows built from server data start clean (dirty = 0); timestamps are parsed from the server's
 * strings.
 */
fun ChatMessageDto.toEntity() = ChatMessageEntity(
    id = id,
    role = role,
    content = content,
    isError = isError,
    createdAtMs = ServerTime.parseMs(createdAt),
    updatedAtMs = ServerTime.parseMs(updatedAt),
    dirty = 0,
)
