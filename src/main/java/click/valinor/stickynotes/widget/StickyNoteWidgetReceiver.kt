/*
 * Supplies the sticky note Glance widget to the receiver that handles Android app widget
 * broadcasts.
 */
package click.valinor.stickynotes.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class StickyNoteWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StickyNoteWidget()
}
