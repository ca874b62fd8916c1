/*
 * Backs the notes list screen by combining the repository's note stream with a search query into a
 * filtered list, passing sync status through unchanged, and running create, delete, restore and
 * widget pinning as coroutines in the view model's scope that report back through callbacks.
 */
package click.valinor.stickynotes.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import click.valinor.stickynotes.data.local.NoteEntity
import click.valinor.stickynotes.data.prefs.SyncPrefs
import click.valinor.stickynotes.data.repo.NotesRepository
import click.valinor.stickynotes.sync.SyncEngine
import click.valinor.stickynotes.sync.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NotesListViewModel(
    private val repo: NotesRepository,
    private val syncEngine: SyncEngine,
    private val syncPrefs: SyncPrefs,
    private val onWidgetChanged: suspend () -> Unit,
) : ViewModel() {

    val query = MutableStateFlow("")

    /**
     * Recomputed when notes or query change; a blank query keeps every note, otherwise matching is
     * a case-insensitive substring test on plainText, and collection stops five seconds after the
     * last subscriber leaves.
     */
    val notes: StateFlow<List<NoteEntity>> = combine(
        repo.observeNotes(),
        query,
    ) { list, q ->
        if (q.isBlank()) list
        else list.filter { it.plainText.contains(q, ignoreCase = true) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val syncStatus: StateFlow<SyncStatus> = syncEngine.status

    fun createNote(onCreated: (String) -> Unit) {
        viewModelScope.launch {
            val id = repo.createNote()
            onCreated(id)
        }
    }

    fun deleteNote(id: String, onDeleted: (NoteEntity) -> Unit) {
        viewModelScope.launch {
            // onDeleted runs only when deleteNote returns an entity.
            repo.deleteNote(id)?.let { onDeleted(it) }
        }
    }

    fun restore(entity: NoteEntity) {
        viewModelScope.launch { repo.restoreNote(entity) }
    }

    fun pinToWidget(id: String) {
        viewModelScope.launch {
            // The id is saved before onWidgetChanged runs, so the callback sees the new choice.
            syncPrefs.setWidgetNoteId(id)
            onWidgetChanged()
        }
    }
}
