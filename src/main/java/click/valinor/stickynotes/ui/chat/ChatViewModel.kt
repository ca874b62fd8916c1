/*
 * Exposes stored chat messages as a StateFlow and lets the user send, delete or clear them through
 * the repository. The upstream stays collected for 5 seconds after the last subscriber leaves, and
 * each repository call's returned message, or null, replaces error.
 */
package click.valinor.stickynotes.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import click.valinor.stickynotes.data.local.ChatMessageEntity
import click.valinor.stickynotes.data.repo.ChatRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(private val repo: ChatRepository) : ViewModel() {

    val messages: StateFlow<List<ChatMessageEntity>> =
        repo.observeMessages().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    var input by mutableStateOf("")
    var sending by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun send() {
        val text = input.trim()
        if (text.isEmpty() || sending) return
        // Input is cleared before the send finishes, so a failed send does not restore the text.
        input = ""
        sending = true
        error = null
        viewModelScope.launch {
            error = repo.send(text)
            sending = false
        }
    }

    fun deleteMessage(id: String) {
        viewModelScope.launch { error = repo.deleteMessage(id) }
    }

    fun clearAll() {
        viewModelScope.launch { error = repo.clearAll() }
    }
}
