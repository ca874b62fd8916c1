/*
 * Holds the editing state of one note as Compose state and writes each change back through the
 * repository. Init loads the note, parses its content with NoteContentCodec and sets either loaded
 * or missing. Text saves are debounced, while colour and image changes are saved at once. The
 * loaded flag gates text edits and the final flush in onCleared, and delete clears it so nothing
 * is written after deletion.
 */
package click.valinor.stickynotes.ui.editor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import click.valinor.stickynotes.data.repo.NotesRepository
import click.valinor.stickynotes.domain.content.NoteContentCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteEditorViewModel(
    private val repo: NotesRepository,
    private val appScope: CoroutineScope,
    private val noteId: String,
) : ViewModel() {

    var text by mutableStateOf("")
    var colorKey by mutableStateOf("Yellow")
    var images by mutableStateOf<List<Pair<String, ByteArray>>>(emptyList())
    var loaded by mutableStateOf(false)
    var missing by mutableStateOf(false)

    private var saveJob: Job? = null

    init {
        viewModelScope.launch {
            val entity = repo.getNote(noteId)
            if (entity == null) {
                missing = true
                return@launch
            }
            val parsed = NoteContentCodec.parse(entity.text)
            text = parsed.plainText
            colorKey = entity.colorKey
            // Keeps the codec's image order and drops any id in imageOrder that has no bytes in
            // images.
            images = parsed.imageOrder.mapNotNull { id ->
                parsed.images[id]?.let { id to it }
            }
            loaded = true
        }
    }

    fun onTextChange(value: String) {
        // Edits are ignored until init has filled the fields, and again after delete.
        if (!loaded) return
        text = value
        // Only the last value typed within a 500 ms quiet window is written; "a" then "ab" 200 ms
        // apart saves just "ab".
        saveJob?.cancel()
        // Debounce saves while the user is typing
        saveJob = viewModelScope.launch {
            delay(500)
            repo.updateText(noteId, value)
        }
    }

    fun setColor(key: String) {
        colorKey = key
        viewModelScope.launch { repo.updateColor(noteId, key) }
    }

    /** Reads the picked image and adds it to the note; a pick with nothing to read changes nothing. */
    fun addImage(context: Context, uri: Uri) {
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: return@launch
            // If the repository returns no id, images stays unchanged; otherwise the new pair is
            // appended.
            repo.addImage(noteId, bytes)?.let { images = images + (it to bytes) }
        }
    }

    fun removeImage(imageId: String) {
        // The list updates before the repository call finishes.
        images = images.filterNot { it.first == imageId }
        viewModelScope.launch { repo.removeImage(noteId, imageId) }
    }

    fun delete(onDone: () -> Unit) {
        saveJob?.cancel()
        // Stops later text saves and the onCleared flush from touching the deleted note.
        loaded = false
        viewModelScope.launch {
            repo.deleteNote(noteId)
            onDone()
        }
    }

    override fun onCleared() {
        // Flush the latest text on the app scope, since viewModelScope is being cancelled
        if (loaded) {
            // Captures the current text before launching, so the save uses this exact value.
            val finalText = text
            appScope.launch { repo.updateText(noteId, finalText) }
        }
    }
}
