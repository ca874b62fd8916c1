package click.valinor.stickynotes.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

import click.valinor.stickynotes.getAppContainer

class StickyNoteWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val container = context.getAppContainer()
        val dao = container.database.noteDao()
        val prefs = container.syncPrefs

        // Notes in sync state 3 are treated as gone and not shown as the pinned note
        val configuredNote = prefs.widgetNoteIdOnce()?.let { noteId ->
            dao.getById(noteId)?.takeIf { it.syncState != 3 }
        }
        // A pinned note replaces the list, so the list query is skipped.
        val recentNotes = if (configuredNote != null) {
            emptyList()
        } else {
            // Used when nothing is pinned or the pinned note is gone; at most 5 notes.
            dao.getActive(5)
        }

        provideContent {
            if (configuredNote != null) {
                PinnedNoteContent(context, configuredNote)
            } else {
                NoteListContent(context, recentNotes)
            }
        }
    }
}
