package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import click.valinor.stickynotes.appContainer
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.domain.NoteColors
import click.valinor.stickynotes.ui.theme.bodyColor
import click.valinor.stickynotes.ui.theme.borderColor
import click.valinor.stickynotes.ui.theme.headerColor
import click.valinor.stickynotes.ui.theme.isAppInDarkTheme
import click.valinor.stickynotes.ui.theme.textColor

/** One note in the grid, in its colors for the app's theme, with delete and pin controls. */
@Composable
fun NoteCard(note: NoteEntity, onClick: () -> Unit, onDelete: () -> Unit, onPin: () -> Unit) {
    val themeMode by LocalContext.current.appContainer.syncPrefs.themeMode.collectAsState(ThemeMode.SYSTEM)
    val variant = NoteColors.resolve(note.colorKey, isAppInDarkTheme(themeMode))
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = bodyColor(variant), contentColor = textColor(variant)),
        border = BorderStroke(1.dp, variant.borderColor()),
    ) {
        Box(Modifier.fillMaxWidth().height(8.dp).background(headerColor(variant)))
        Column(Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp)) {
            Text(
                text = note.plainText.ifBlank { "(empty note)" },
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(end = 8.dp),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (note.hasImages) Icon(Icons.Default.Image, "has images", tint = textColor(variant))
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onPin) { Icon(Icons.Default.PushPin, "pin to widget", tint = textColor(variant)) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "delete note", tint = textColor(variant)) }
            }
        }
    }
}
