/*
 * Backs the settings screen with Compose-observable fields for AI provider settings, a one-off
 * user message, and the sync engine's status flow. On creation it fetches the server's AI settings
 * once and fills the base URL and model fields from them. The key field is never filled from the
 * server, so it holds only what the user types. Each action runs in viewModelScope, and the server
 * calls report their result through message.
 */
package click.valinor.stickynotes.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import click.valinor.stickynotes.data.prefs.SyncPrefs
import click.valinor.stickynotes.data.prefs.ThemeMode
import click.valinor.stickynotes.data.remote.AiSettingsDto
import click.valinor.stickynotes.data.remote.ApiResult
import click.valinor.stickynotes.data.remote.StickyNotesApi
import click.valinor.stickynotes.data.remote.UpdateAiSettingsRequest
import click.valinor.stickynotes.data.remote.safeApiCall
import click.valinor.stickynotes.data.repo.AuthRepository
import click.valinor.stickynotes.sync.SyncEngine
import click.valinor.stickynotes.sync.SyncStatus
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val authRepo: AuthRepository,
    private val api: StickyNotesApi,
    private val syncEngine: SyncEngine,
    private val syncPrefs: SyncPrefs,
) : ViewModel() {

    val syncStatus: StateFlow<SyncStatus> = syncEngine.status

    var aiSettings by mutableStateOf<AiSettingsDto?>(null)
    var aiBaseUrl by mutableStateOf("")
    var aiModel by mutableStateOf("")
    var aiApiKey by mutableStateOf("")
    var message by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            // A failed initial load is ignored, which leaves aiSettings null and both text fields
            // empty.
            when (val r = safeApiCall { api.getAiSettings() }) {
                is ApiResult.Success -> {
                    aiSettings = r.data
                    aiBaseUrl = r.data.baseUrl.orEmpty()
                    aiModel = r.data.model.orEmpty()
                }
                else -> Unit
            }
        }
    }

    fun saveAiSettings() {
        viewModelScope.launch {
            // Trimmed blank inputs are sent as null, so "  " and "" produce the same request.
            val req = UpdateAiSettingsRequest(
                baseUrl = aiBaseUrl.trim().ifBlank { null },
                model = aiModel.trim().ifBlank { null },
                apiKey = aiApiKey.trim().ifBlank { null },
            )
            when (val r = safeApiCall { api.updateAiSettings(req) }) {
                is ApiResult.Success -> {
                    aiSettings = r.data
                    // Clearing the typed key means a later save sends a null apiKey unless a new
                    // key is entered.
                    aiApiKey = ""
                    message = "AI settings saved."
                }
                else -> message = r.errorMessage
            }
        }
    }

    fun removeAiKey() {
        viewModelScope.launch {
            when (val r = safeApiCall { api.deleteAiKey() }) {
                is ApiResult.Success -> {
                    // Patches the local copy instead of refetching; if the initial load failed,
                    // aiSettings is still null and stays null here.
                    aiSettings = aiSettings?.copy(apiKeyMasked = null, hasApiKey = false)
                    message = "API key removed."
                }
                else -> message = r.errorMessage
            }
        }
    }

    fun claim(email: String, password: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val err = authRepo.claim(email.trim(), password)
            // A null err means success; the confirmation shows the email as typed, not the trimmed
            // value sent.
            message = err ?: "Account created — your notes are now tied to $email."
            // Runs after message is set, so the caller sees the outcome text already in place.
            onDone(err == null)
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            authRepo.logout()
            onDone()
        }
    }

    fun syncNow() = syncEngine.triggerNow()

    fun setTheme(mode: ThemeMode) {
        // Persisting the theme is asynchronous, so the change may land after this returns.
        viewModelScope.launch { syncPrefs.setThemeMode(mode) }
    }
}
