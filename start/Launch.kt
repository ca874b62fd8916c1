package click.valinor.stickynotes

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import click.valinor.stickynotes.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlin.system.exitProcess

/**
 * Start example, not a test: starts the app under Robolectric, its host here, the way the launcher
 * does, against the backend given by -Dstickynotes.baseUrl. Prints what the sign-in screen shows,
 * continues as a guest and prints the notes screen, with a screenshot of each.
 */
object Launch {
    @JvmStatic fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { println("FAILED: ${it.trace}") }
        // Exits even under `mvn exec:java`: the app's threads would keep Maven's JVM alive.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    companion object {
        // The device's keystore, which Robolectric lacks, installed before the app starts.
        @BeforeClass @JvmStatic fun host() = AndroidKeyStoreStandIn.install()
    }

    @Test fun launch() {
        println("backend: " + System.getProperty("stickynotes.baseUrl"))
        // Robolectric creates no ContentProvider: run androidx.startup as the system would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "click.valinor.stickynotes.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            show(scenario, "sign-in")
            compose.onNodeWithText("Continue as guest").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("new note")).fetchSemanticsNodes().isNotEmpty() }
            show(scenario, "notes")
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
                node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "[$it]" },
            ) + node.children.flatMap(::texts)
        println("$name screen: " + compose.onNode(isRoot()).fetchSemanticsNode().let(::texts).joinToString(" | "))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("launch.out", "target/launch.png").replace(".png", "-$name.png"))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$name screenshot: ${out.absolutePath}")
        }
    }
}
