package click.valinor.stickynotes

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import click.valinor.stickynotes.ui.MainActivity
import click.valinor.stickynotes.data.prefs.Session
import click.valinor.stickynotes.di.AppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import stubs.AndroidKeyStoreStandIn
import java.io.File

/** Test helpers: the backend stand-in from stubs/ and the running app's container. */
object TestApp {
    private val backends = mutableMapOf<Int, String>()

    /** Starts (once per JVM and token lifetime) stubs/backend.py and returns its base URL. */
    fun backend(tokenTtlSeconds: Int = 900): String = backends.getOrPut(tokenTtlSeconds) {
        val process = ProcessBuilder("python3", File("../stubs/backend.py").absolutePath, "--port", "0", "--token-ttl", "$tokenTtlSeconds")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()
    }

    /** What the host does before the app starts: the keystore stand-in and the backend setting. */
    fun prepare(baseUrl: String) {
        AndroidKeyStoreStandIn.install()
        System.setProperty("stickynotes.baseUrl", baseUrl)
    }

    val container: AppContainer get() = ApplicationProvider.getApplicationContext<StickyNotesApp>().container

    /** Registers a fresh account through the app's repository and waits for the first sync; returns its email. */
    fun signUp(): String = "user${System.nanoTime()}@example.com".also { email ->
        check(runBlocking { container.authRepository.register(email, "password1") } == null)
        // Signing in starts a pass; tests write once it is over, as a user would.
        while (container.syncEngine.status.value.lastSuccessAtMs == null) Thread.sleep(20)
    }

    /** Starts MainActivity the way the launcher (or [intent]) does. */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    /** Runs sync passes until no local change is owed. */
    fun syncNow() = runBlocking {
        while (container.database.noteDao().getPending().isNotEmpty()) {
            container.syncEngine.runPass()
            delay(50)
        }
    }

    val session: Session get() = container.sessionManager.session.value!!

    /** Calls the backend directly as the signed-in user, the way another device would. */
    fun call(method: String, path: String, body: String? = null, token: String = session.accessToken): Pair<Int, String> {
        val request = Request.Builder().url(System.getProperty("stickynotes.baseUrl") + path)
            .header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody())
            .build()
        return OkHttpClient().newCall(request).execute().use { it.code to it.body!!.string() }
    }

    fun json(text: String) = JSONObject(text)
}

/** Waits, idling the UI, until a node matches. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits, idling the UI, until [condition] holds. */
fun ComposeTestRule.waitUntilIdle(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    // Moves the main looper's clock on too, so debounced saves on the main thread run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    condition()
}

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text))

fun ComposeTestRule.waitForIcon(description: String) = waitFor(hasContentDescription(description))
