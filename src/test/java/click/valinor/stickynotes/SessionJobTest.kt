package click.valinor.stickynotes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: an expired access token is refreshed and the call replayed; a refused refresh signs out. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    // Effects resume on the main thread, as in the app, not on the thread that signalled them.
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    companion object {
        // Access tokens live one second here, so the refresh path runs.
        @BeforeClass @JvmStatic fun host() = TestApp.prepare(TestApp.backend(tokenTtlSeconds = 1))
    }

    @Test fun expiredTokenIsRefreshedThenARefusedRefreshReturnsToSignIn() {
        TestApp.signUp()
        val first = TestApp.session
        Thread.sleep(1_500)
        assertTrue(runBlocking { TestApp.container.syncEngine.runPass() })
        assertNotEquals(first.accessToken, TestApp.session.accessToken)
        assertNotEquals(first.refreshToken, TestApp.session.refreshToken)

        TestApp.launch().use {
            compose.waitForIcon("new note")
            // Another device signs this session out: its refresh token is revoked.
            TestApp.call("POST", "auth/logout", """{"refreshToken":"${TestApp.session.refreshToken}"}""")
            Thread.sleep(1_500)
            assertEquals(false, runBlocking { TestApp.container.syncEngine.runPass() })
            compose.waitForText("Continue as guest")
            assertNull(TestApp.container.sessionManager.session.value)
        }
    }
}
