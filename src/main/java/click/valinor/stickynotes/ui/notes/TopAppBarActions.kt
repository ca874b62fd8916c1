/*
 * Lays out the top app bar's trailing actions in row order: the sync status indicator first, then
 * the chat and settings buttons, whose icons come from the caller.
 */
package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import click.valinor.stickynotes.sync.SyncStatus

@Composable
internal fun RowScope.TopAppBarActions(
    onOpenChat: () -> Unit,
    onOpenSettings: () -> Unit,
    syncStatus: SyncStatus,
    chatIcon: @Composable () -> Unit,
    settingsIcon: @Composable () -> Unit,
) {
    SyncStatusIcon(syncStatus)
    IconButton(
        onClick = onOpenChat,
        content = chatIcon,
    )
    IconButton(
        onClick = onOpenSettings,
        content = settingsIcon,
    )
}
