package click.valinor.stickynotes

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import click.valinor.stickynotes.widget.StickyNoteWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: the widget shows the pinned note, else the latest notes, and a tap opens the note. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    /**
     * Serves as the Context for rendering and as the source of Robolectric's queue of started
     * activities.
     */
    private val app get() = ApplicationProvider.getApplicationContext<StickyNotesApp>()

    /** Renders the widget as the home screen would, into views. */
    private fun render(): View = runBlocking { StickyNoteWidget().compose(app, size = DpSize(250.dp, 250.dp)) }
        .apply(app, FrameLayout(app))

    /**
     * Flattens the view tree depth-first in pre-order, so the texts come back in layout order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only TextViews count; the empty board gives its header and the placeholder message.
     */
    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun showsLatestThenPinnedAndOpensIt() {
        // Before any note exists and before sign-in, only the header and the empty message show.
        assertEquals(listOf("Memo Board", "No notes yet."), texts(render()))
        val repo = TestApp.container.notesRepository
        // Both notes are made before signing up; syncNow afterwards runs passes until no note is
        // pending.
        runBlocking { repo.updateText(repo.createNote(), "First"); repo.updateText(repo.createNote(), "Second") }
        TestApp.signUp()
        TestApp.syncNow()
        // Newest first: Second was created after First.
        assertEquals(listOf("Memo Board", "Second", "First"), texts(render()))

        TestApp.launch().use {
            compose.waitForText("First")
            // Cards are newest first: the second pin button is First's.
            compose.onAllNodes(hasContentDescription("pin to widget"))[1].performClick()
            // Waits on the stored pin rather than on the UI, so the render below already sees it.
            compose.waitUntilIdle { runBlocking { TestApp.container.syncPrefs.widgetNoteIdOnce() } != null }
        }
        val widget = render()
        // With a pin, only that note's text shows, without the header.
        assertEquals(listOf("First"), texts(widget))

        // The first view in tree order that has a click listener is taken as the tap target.
        views(widget).first { it.hasOnClickListeners() }.performClick()
        // Takes the intent that the widget's click handler started.
        val tapped = shadowOf(app).nextStartedActivity
        val id = runBlocking { TestApp.container.syncPrefs.widgetNoteIdOnce() }
        assertEquals(Uri.parse("stickynotes://note/$id"), tapped.data)
        // Navigation restarts the task for a NEW_TASK deep link; the restarted activity opens the editor.
        val restarted = TestApp.launch(tapped).use { shadowOf(app).nextStartedActivity }
        TestApp.launch(restarted).use {
            compose.waitForIcon("add image")
            compose.waitForText("First")
        }
    }
}
