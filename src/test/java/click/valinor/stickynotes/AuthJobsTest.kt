/*
 * Drives the sign-in screen of a launched MainActivity through the compose rule. Each test types
 * into the Email and Password fields and presses a button by its text. Results are read from the
 * text shown, from TestApp.session and from the container's session manager. The refusal test
 * first registers an account directly over the API, so the later wrong-password and
 * duplicate-register attempts meet a server that already knows that email.
 */
package click.valinor.stickynotes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import click.valinor.stickynotes.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 3: register, sign in, the refusals and their messages, and guest sessions. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend())
    }

    /**
     * performTextReplacement overwrites earlier input, so submit can be called repeatedly on the
     * same form without text piling up.
     */
    private fun submit(email: String, password: String, button: String) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText(button).performClick()
    }

    @Test fun registerOpensNotesWithAStoredSession() {
        compose.onNodeWithText("New here? Create an account").performClick()
        submit("new@example.com", "password1", "Register")
        compose.waitForIcon("new note")
        assertEquals("new@example.com", TestApp.session.email)
    }

    @Test fun checksAndServerRefusalsShowTheirMessage() {
        TestApp.call("POST", "auth/register", """{"email":"taken@example.com","password":"password1"}""", token = "")
        // Each attempt changes one thing: a malformed email, then a five-character password, then
        // a valid but wrong password for the account registered above.
        submit("not-an-email", "password1", "Sign in")
        compose.waitForText("Enter a valid email address.")
        submit("taken@example.com", "short", "Sign in")
        compose.waitForText("Password must be at least 8 characters.")
        submit("taken@example.com", "password2", "Sign in")
        compose.waitForText("Wrong email or password.")
        // The same form switches to register mode, and a known email must be refused with its own
        // message.
        compose.onNodeWithText("New here? Create an account").performClick()
        submit("taken@example.com", "password1", "Register")
        compose.waitForText("That email is already registered.")
        // No refusal may leave a session behind.
        assertNull(TestApp.container.sessionManager.session.value)
    }

    @Test fun continueAsGuest() {
        compose.onNodeWithText("Continue as guest").performClick()
        compose.waitForIcon("new note")
        assertTrue(TestApp.session.isGuest)
    }
}
