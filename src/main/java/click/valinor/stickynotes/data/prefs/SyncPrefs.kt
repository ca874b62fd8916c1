/*
 * Persists sync and UI settings as string entries in a Preferences DataStore: a notes cursor, a
 * chat cursor, the widget's note id and the theme mode. The widget id and theme are exposed as
 * flows that re-emit on every change. The suspend getters read one snapshot through first(). Every
 * setter and clearSyncState writes through a single edit transaction.
 */
package click.valinor.stickynotes.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SyncPrefs(private val dataStore: DataStore<Preferences>) {

    val widgetNoteId: Flow<String?> = dataStore.data.map { it[WIDGET_NOTE_ID] }

    /**
     * A missing key, "system" or any unrecognised string all resolve to SYSTEM, so old or corrupt
     * values never fail.
     */
    val themeMode: Flow<ThemeMode> = dataStore.data.map {
        when (it[THEME_MODE]) {
            "light" -> ThemeMode.LIGHT
            "dark" -> ThemeMode.DARK
            else -> ThemeMode.SYSTEM
        }
    }

    suspend fun notesCursor(): String? = dataStore.data.first()[NOTES_CURSOR]

    suspend fun setNotesCursor(value: String) = dataStore.edit { it[NOTES_CURSOR] = value }

    suspend fun chatCursor(): String? = dataStore.data.first()[CHAT_CURSOR]

    suspend fun setChatCursor(value: String) = dataStore.edit { it[CHAT_CURSOR] = value }

    suspend fun widgetNoteIdOnce(): String? = dataStore.data.first()[WIDGET_NOTE_ID]

    /**
     * Passing null deletes the key, so readers see null again instead of a stored value.
     */
    suspend fun setWidgetNoteId(value: String?) = dataStore.edit {
        if (value == null) it.remove(WIDGET_NOTE_ID) else it[WIDGET_NOTE_ID] = value
    }

    suspend fun setThemeMode(mode: ThemeMode) = dataStore.edit {
        it[THEME_MODE] = when (mode) {
            ThemeMode.LIGHT -> "light"
            ThemeMode.DARK -> "dark"
            ThemeMode.SYSTEM -> "system"
        }
    }

    /**
     * Theme mode is deliberately left in place; the two cursors and the widget id are removed
     * together in one atomic edit.
     */
    suspend fun clearSyncState() = dataStore.edit {
        it.remove(NOTES_CURSOR)
        it.remove(CHAT_CURSOR)
        it.remove(WIDGET_NOTE_ID)
    }

    companion object {
        val NOTES_CURSOR = stringPreferencesKey("notes_cursor")
        val CHAT_CURSOR = stringPreferencesKey("chat_cursor")
        val WIDGET_NOTE_ID = stringPreferencesKey("widget_note_id")
        val THEME_MODE = stringPreferencesKey("theme_mode")
    }
}
