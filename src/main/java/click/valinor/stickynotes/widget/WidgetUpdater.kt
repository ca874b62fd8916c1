package click.valinor.stickynotes.widget

import android.content.Context
import androidx.glance.appwidget.updateAll

/**
 * Re-renders every placed sticky note widget; failures are ignored.
 */
class WidgetUpdater(private val context: Context) {
    /**
     * Exceptions are swallowed, so a failed refresh never reaches the caller.
     */
    suspend fun updateAll() {
        runCatching { StickyNoteWidget().updateAll(context) }
    }
}
