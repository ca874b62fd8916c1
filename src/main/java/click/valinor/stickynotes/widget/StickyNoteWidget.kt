/*
 * Renders a Glance home-screen widget that shows either one pinned note or a short list of note
 * previews. Each update reads the pinned id from sync prefs, loads that note through the DAO, and
 * falls back to up to five notes from getActive when no usable note is pinned. All data is loaded
 * before provideContent, so the composables only draw what they are given. Taps on a note go
 * through openNoteIntent's deep-link URI, while a tap elsewhere on the list card opens
 * MainActivity plainly.
 */
package click.valinor.stickynotes.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import click.valinor.stickynotes.appContainer
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.domain.NoteColors
import click.valinor.stickynotes.ui.MainActivity

/**
 * Home-screen Glance widget. Shows the note pinned to it, otherwise a list of note previews.
 * Tapping opens the app or the note.
 */
class StickyNoteWidget : GlanceAppWidget() {

    /**
     * Glance renders the content once for each listed size and the launcher shows the closest fit;
     * the layouts below do not branch on size, so the renders differ only in available space.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            DpSize(120.dp, 120.dp),
            DpSize(250.dp, 250.dp),
        ),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val container = context.appContainer
        val dao = container.database.noteDao()
        val prefs = container.syncPrefs

        // Notes pending delete are treated as gone and not shown as the pinned note
        val configuredNote = prefs.widgetNoteIdOnce()?.let { noteId ->
            dao.getById(noteId)?.takeIf { it.syncState != NoteEntity.PENDING_DELETE }
        }
        // When a pinned note is found, the list query is skipped and the empty list is never
        // drawn.
        val recentNotes = if (configuredNote != null) {
            emptyList()
        } else {
            // The limit of 5 caps the preview rows; which notes count as active and their order
            // come from getActive.
            dao.getActive(5)
        }

        // The lambda captures the values loaded above, so later note edits appear only after
        // provideGlance runs again.
        provideContent {
            if (configuredNote != null) {
                PinnedNoteContent(context, configuredNote)
            } else {
                NoteListContent(context, recentNotes)
            }
        }
    }
}

@Composable
private fun PinnedNoteContent(context: Context, note: NoteEntity) {
    // Glance's day/night ColorProvider follows the device night mode rather than the app's
    // ThemeMode, so both variants of the note theme are supplied.
    val theme = NoteColors.theme(note.colorKey)
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(
                ColorProvider(
                    day = Color(theme.light.body),
                    night = Color(theme.dark.body),
                ),
            )
            .cornerRadius(16.dp)
            .clickable(actionStartActivity(openNoteIntent(context, note.id))),
    ) {
        // Muted header stripe
        Spacer(
            GlanceModifier
                .fillMaxWidth()
                .height(8.dp)
                .background(
                    ColorProvider(
                        day = Color(theme.light.header),
                        night = Color(theme.dark.header),
                    ),
                ),
        )
        // ifBlank covers empty and whitespace-only text, and maxLines 8 cuts long notes at the
        // widget edge.
        Text(
            text = note.plainText.ifBlank { "(empty note)" },
            modifier = GlanceModifier.padding(12.dp),
            style = TextStyle(
                color = ColorProvider(
                    day = Color(theme.light.text),
                    night = Color(theme.dark.text),
                ),
                fontSize = 14.sp,
            ),
            maxLines = 8,
        )
    }
}

@Composable
private fun NoteListContent(context: Context, notes: List<NoteEntity>) {
    // Background colours are fixed here rather than taken from a note theme.
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(
                ColorProvider(
                    day = Color(0xFFFFFBF0),
                    night = Color(0xFF2B2B2B),
                ),
            )
            .cornerRadius(16.dp)
            .padding(12.dp)
            .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
    ) {
        Text(
            text = "Memo Board",
            style = TextStyle(
                color = ColorProvider(
                    day = Color(0xFF3A3A3A),
                    night = Color(0xFFF5F5F5),
                ),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(GlanceModifier.height(6.dp))
        // With no notes, the placeholder is drawn and the forEach below adds nothing.
        if (notes.isEmpty()) {
            Text(
                text = "No notes yet.",
                style = TextStyle(
                    color = ColorProvider(
                        day = Color(0xFF3A3A3A),
                        night = Color(0xFFF5F5F5),
                    ),
                    fontSize = 13.sp,
                ),
            )
        }
        notes.forEach { note ->
            val theme = NoteColors.theme(note.colorKey)
            // The row's own click opens that note instead of the card's plain launch. For text "\n
            // \nBuy milk\nEggs", the preview is "Buy milk"; all-blank text falls back to "(empty
            // note)".
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .clickable(actionStartActivity(openNoteIntent(context, note.id))),
            ) {
                // Thin colour stripe in the note's header colour
                Spacer(
                    GlanceModifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(
                            ColorProvider(
                                day = Color(theme.light.header),
                                night = Color(theme.dark.header),
                            ),
                        ),
                )
                // Preview shows the first non-blank line only
                Text(
                    text = note.plainText.lineSequence().firstOrNull { it.isNotBlank() } ?: "(empty note)",
                    modifier = GlanceModifier.padding(top = 2.dp, bottom = 6.dp),
                    style = TextStyle(
                        color = ColorProvider(
                            day = Color(0xFF3A3A3A),
                            night = Color(0xFFF5F5F5),
                        ),
                        fontSize = 13.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

private fun openNoteIntent(context: Context, noteId: String): Intent {
    return Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("stickynotes://note/$noteId")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
