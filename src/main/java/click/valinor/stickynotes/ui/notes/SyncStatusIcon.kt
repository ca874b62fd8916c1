package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import click.valinor.stickynotes.sync.SyncStatus

/** A running pass, else whether a pass has succeeded yet. */
@Composable
fun SyncStatusIcon(status: SyncStatus) {
    val modifier = Modifier.padding(horizontal = 8.dp)
    when {
        status.isSyncing -> Icon(Icons.Default.Sync, "syncing", modifier)
        status.lastSuccessAtMs != null -> Icon(Icons.Default.CloudDone, "synced", modifier)
        else -> Icon(Icons.Default.CloudOff, "not synced", modifier)
    }
}
