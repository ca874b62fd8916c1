/*
 * Launches MainActivity under Robolectric and checks which screen it opens on. It opens sign-in
 * when no session is stored, and the notes grid when TestApp.signUp has stored one. The second
 * test saves DARK in syncPrefs before launching, so the first frame must already use the stored
 * theme. Native graphics mode and a fixed screen qualifier let the decor view be drawn into a real
 * bitmap and read at a known pixel.
 */
package click.valinor.stickynotes

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 1: the launcher opens sign-in without a session, the notes with one, in the saved theme. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    @Test fun withoutSessionOpensSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in").assertExists()
            compose.onNodeWithText("Continue as guest").assertExists()
        }
    }

    @Test fun withSessionOpensNotesInSavedTheme() {
        TestApp.signUp()
        // The preference is written before ActivityScenario.launch, so the activity only needs to
        // read the stored value at start.
        runBlocking { TestApp.container.syncPrefs.setThemeMode(ThemeMode.DARK) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("new note").assertExists()
            // Lets composition and layout settle so the decor view has its final size and content
            // before it is drawn.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the view's own size, so the pixel near the bottom edge falls
                // inside the empty grid area.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The empty grid shows the dark scheme's background.
                assertEquals(0xFF1C1B16.toInt(), bitmap.getPixel(view.width / 2, view.height - 40))
            }
        }
    }
}
