/*
 * Holds the current session in a StateFlow and persists it to DataStore as encrypted JSON under
 * one key. `load` restores it, while `save` and `clear` update memory before writing.
 */
package click.valinor.stickynotes.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** Keeps the session in memory and persists it encrypted. */
class TokenStore(
    private val dataStore: DataStore<Preferences>,
    private val cipher: TokenCipher,
) {
    /**
     * Lets stored JSON that has fields `Session` no longer declares still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    suspend fun load() {
        // A missing entry or a failed decrypt returns early and leaves the in-memory session
        // unchanged.
        val stored = dataStore.data.first()[KEY_SESSION] ?: return
        val plain = cipher.decrypt(stored) ?: return
        // Stored text that decrypts but is not valid session JSON yields null instead of throwing.
        _session.value = try {
            json.decodeFromString(Session.serializer(), plain)
        } catch (e: Exception) {
            null
        }
    }

    suspend fun save(session: Session) {
        _session.value = session
        dataStore.edit { it[KEY_SESSION] = cipher.encrypt(json.encodeToString(Session.serializer(), session)) }
    }

    suspend fun clear() {
        _session.value = null
        dataStore.edit { it.remove(KEY_SESSION) }
    }

    private companion object {
        val KEY_SESSION = stringPreferencesKey("session")
    }
}
