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
import androidx.glance.LocalSize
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
import click.valinor.stickynotes.App
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.domain.NoteColors
import click.valinor.stickynotes.ui.MainActivity

/**
 * Home-screen Glance widget. Shows a single pinned note when space is small,
 * otherwise a list of note previews. Tapping opens the app or the note.
 */
class StickyNoteWidget : GlanceAppWidget() {

    /**
     * Glance lays the content out once per listed size, and LocalSize reports the matched size
     * (120 or 250 dp square), not the real widget size.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            DpSize(120.dp, 120.dp),
            DpSize(250.dp, 250.dp),
        ),
    )

    /**
     * Notes are read once per update, before composition, so the widget shows new data only after
     * it is re-rendered (see WidgetUpdater).
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // This assumes the manifest's application class is App; any other class makes this cast
        // throw.
        val app = context.applicationContext as App
        // At most five pinned notes are fetched, which caps the list rows. The first note is the
        // one shown on its own.
        val notes = app.container.repository.getPinnedNotes(limit = 5)

        provideContent {
            val spec = LocalSize.current
            val pinned = notes.firstOrNull()
            // The 120 dp layout shows the first pinned note. With no pinned notes, it falls back
            // to the list, which shows "No notes yet.".
            if (pinned != null && spec.height < 250.dp) {
                PinnedNoteContent(context = context, note = pinned)
            } else {
                NoteListContent(context = context, notes = notes)
            }
        }
    }
}

@Composable
private fun PinnedNoteContent(context: Context, note: NoteEntity) {
    val theme = NoteColors.theme(note.colorKey)
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(
                ColorProvider(
                    day = androidx.compose.ui.graphics.Color(theme.light.body),
                    night = androidx.compose.ui.graphics.Color(theme.dark.body),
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
                        day = androidx.compose.ui.graphics.Color(theme.light.header),
                        night = androidx.compose.ui.graphics.Color(theme.dark.header),
                    ),
                ),
        )
        // Up to eight lines of the whole text are shown. Blank text shows the placeholder.
        Text(
            text = note.plainText.ifBlank { "(empty note)" },
            modifier = GlanceModifier.padding(12.dp),
            style = TextStyle(
                color = ColorProvider(
                    day = androidx.compose.ui.graphics.Color(theme.light.text),
                    night = androidx.compose.ui.graphics.Color(theme.dark.text),
                ),
                fontSize = 14.sp,
            ),
            maxLines = 8,
        )
    }
}

@Composable
private fun NoteListContent(context: Context, notes: List<NoteEntity>) {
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
        // The title and the background behind it are fixed colours, not taken from any note theme.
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
        // The Column does not scroll, so rows beyond the visible height are clipped.
        notes.forEach { note ->
            val theme = NoteColors.theme(note.colorKey)
            // Tapping a row opens its note. Tapping anywhere else opens the app through the outer
            // click.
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

/**
 * The note id in the data URI makes each note's intent distinct, so the row actions are not
 * treated as the same intent.
 */
private fun openNoteIntent(context: Context, noteId: String): Intent {
    return Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("stickynotes://note/$noteId")
        // NEW_TASK is needed because the activity is started from outside an activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
