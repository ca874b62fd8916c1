/*
 * Runs the chat and settings screens end to end through TestApp.launch(), and checks each UI
 * action against the local chat table, the sync prefs and the server's own answers. The chat test
 * signs up and saves an AI key over the API first, so sending gets an assistant reply. It also
 * plants a pending row directly in chatDao and runs one sync pass to show that the engine posts
 * it. The settings test starts as a guest and works down the scrolled screen: saving and removing
 * the key, the theme, a manual sync, turning the guest into an account, then signing out.
 */
package click.valinor.stickynotes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.prefs.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 and 12: the chat with the assistant, and the settings screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatSettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    private val chatDao get() = TestApp.container.database.chatDao()
    /**
     * Takes one snapshot: first() returns the flow's current list and stops collecting.
     */
    private fun messages() = runBlocking { chatDao.observeAll().first() }

    @Test fun chatSendDeleteClearAndPendingMessageSentBySync() {
        TestApp.signUp()
        TestApp.call("PUT", "settings/ai", """{"apiKey":"sk-test-123456"}""")
        TestApp.launch().use {
            compose.onNodeWithContentDescription("chat").performClick()
            compose.onNodeWithText("Message").performTextInput("Hello there")
            compose.onNodeWithText("Send").performClick()
            compose.waitForText("(reply from the backend stand-in) You said: \"Hello there\"")
            // One send stores two rows, the user's message and then the assistant's reply.
            assertEquals(listOf("user", "assistant"), messages().map { it.role })

            // Index 1 is the reply's delete icon, so afterwards only the user's message is left.
            compose.onAllNodes(hasContentDescription("delete message"))[1].performClick()
            compose.waitUntilIdle { messages().map { it.content } == listOf("Hello there") }

            // A message whose send failed stays pending; the next pass posts it.
            runBlocking { chatDao.upsert(ChatMessageEntity("local-1", "user", "Sent later", false, 1L, 1L, ChatMessageEntity.PENDING_CREATE)) }
            // runPass is called directly instead of waiting for a schedule, so the pending row is
            // posted within this test.
            runBlocking { TestApp.container.syncEngine.runPass() }
            compose.waitForText("(reply from the backend stand-in) You said: \"Sent later\"")
            // The local id is gone because the posted message is replaced by server-issued rows.
            assertFalse(messages().any { it.id == "local-1" })

            compose.onNodeWithText("Clear chat").performClick()
            compose.waitUntilIdle { messages().isEmpty() }
        }
    }

    @Test fun settingsAiKeyThemeSyncClaimAndSignOut() {
        TestApp.launch().use {
            compose.onNodeWithText("Continue as guest").performClick()
            compose.waitForIcon("settings")
            compose.onNodeWithContentDescription("settings").performClick()
            compose.onNodeWithText("Model").performTextInput("tiny-model")
            compose.onNodeWithText("API key").performTextInput("sk-abcdef987654")
            compose.onNodeWithText("Save").performScrollTo().performClick()
            // The saved key is shown masked, as its prefix and its last four characters.
            compose.waitForText("API key saved: sk-…7654")
            // The model is checked on the server, not on screen, which proves that Save sent it.
            assertEquals("tiny-model", TestApp.json(TestApp.call("GET", "settings/ai").second).getString("model"))
            compose.onNodeWithText("Remove key").performScrollTo().performClick()
            compose.waitForText("No API key saved")

            compose.onNodeWithText("Dark").performScrollTo().performClick()
            // The theme button writes to syncPrefs; the wait polls the stored flow until it reads
            // DARK.
            compose.waitUntilIdle { runBlocking { TestApp.container.syncPrefs.themeMode.first() } == ThemeMode.DARK }
            compose.onNodeWithText("Sync now").performScrollTo().performClick()
            compose.waitFor(hasText("Last sync:", substring = true))

            // These fields belong to the guest's account form further down, which is why each is
            // scrolled into view before typing.
            compose.onNodeWithText("Email").performScrollTo().performTextInput("claimed@example.com")
            compose.onNodeWithText("Password").performScrollTo().performTextInput("password1")
            compose.onNodeWithText("Create account").performScrollTo().performClick()
            // Creating the account keeps the user in the app but replaces the guest session with
            // one carrying the email.
            compose.waitUntilIdle { TestApp.session.email == "claimed@example.com" }
            assertFalse(TestApp.session.isGuest)

            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.waitForText("Continue as guest")
            // Sign out leaves no session and returns to the guest sign-in choice.
            assertNull(TestApp.container.sessionManager.session.value)
        }
    }
}
