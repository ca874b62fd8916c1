/*
 * Hosts the app's Compose UI. The activity picks up the shared container, observes the saved theme
 * and renders a navigation graph that hands that same container to every screen. The start screen
 * is chosen once, from whether a session exists when the graph is first composed. Routes into
 * auth, and the editor's fallback to notes, clear the whole back stack, so Back cannot reach
 * screens left behind.
 */
package click.valinor.stickynotes.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import click.valinor.stickynotes.appContainer
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.di.AppContainer
import click.valinor.stickynotes.ui.auth.AuthScreen
import click.valinor.stickynotes.ui.chat.ChatScreen
import click.valinor.stickynotes.ui.editor.NoteEditorScreen
import click.valinor.stickynotes.ui.notes.NotesListScreen
import click.valinor.stickynotes.ui.settings.SettingsScreen
import click.valinor.stickynotes.ui.theme.StickyNotesTheme

@Composable
private fun AppRoot(container: AppContainer) {
    val controller = rememberNavController()

    // Back to the auth screen with a cleared back stack whenever the session expires.
    LaunchedEffect(Unit) {
        container.sessionManager.sessionExpired.collect {
            // popUpTo(0) with inclusive removes every entry, graph start included, so auth ends up
            // as the only entry.
            controller.navigate("auth") { popUpTo(0) { inclusive = true } }
        }
    }

    // Because of remember, this is decided only on first composition; a later login or expiry
    // changes screens through the navigate calls here instead. With no session, the graph opens on
    // auth.
    val startDestination = remember { if (container.sessionManager.session.value == null) "auth" else "notes" }

    NavHost(navController = controller, startDestination = startDestination) {
        composable("auth") {
            // After sign-in, auth is dropped from the stack, so Back from notes leaves the app
            // rather than returning to login.
            AuthScreen(container) { controller.navigate("notes") { popUpTo(0) { inclusive = true } } }
        }
        composable("notes") {
            NotesListScreen(
                container = container,
                onNoteClick = { id -> controller.navigate(Routes.editor(id)) },
                onChat = { controller.navigate("chat") },
                onSettings = { controller.navigate("settings") },
            )
        }
        // A deep link can open the editor with nothing beneath it, so onClose falls back to a fresh
        // notes screen when popBackStack finds nothing to pop. If noteId is absent, the screen
        // renders nothing.
        composable(
            "editor/{noteId}",
            arguments = listOf(navArgument("noteId") { type = NavType.StringType }),
            deepLinks = listOf(navDeepLink { uriPattern = "stickynotes://note/{noteId}" }),
        ) { backStack ->
            backStack.arguments?.getString("noteId")?.let { id ->
                NoteEditorScreen(
                    container = container,
                    noteId = id,
                    onClose = { if (!controller.popBackStack()) controller.navigate("notes") { popUpTo(0) { inclusive = true } } },
                )
            }
        }
        // Closing chat just pops, returning to whatever screen opened it.
        composable("chat") { ChatScreen(container) { controller.popBackStack() } }
        composable("settings") {
            SettingsScreen(
                container = container,
                onBack = { controller.popBackStack() },
                onLogout = { controller.navigate("auth") { popUpTo(0) { inclusive = true } } },
            )
        }
    }
}

/** The launcher activity: the app's screens under the saved theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once outside setContent, so recompositions all share this single container.
        val container = appContainer
        setContent {
            // Until the flow's first emission, the system theme is used for the first frames.
            val themeMode by container.syncPrefs.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
            StickyNotesTheme(themeMode) { AppRoot(container) }
        }
    }
}
