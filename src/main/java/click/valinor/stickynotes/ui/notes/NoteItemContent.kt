/*
 * Shows the note at a grid index as a NoteCard and wires its open, delete and pin actions to the
 * view model, reporting delete and pin through snackbars launched in the caller's coroutine scope.
 */
package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import click.valinor.stickynotes.data.local.NoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyStaggeredGridItemScope.NoteItemContent(
    items: List<NoteEntity>,
    onOpenNote: (String) -> Unit,
    vm: NotesListViewModel,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    index: Int,
) {
    // The index must lie within items, or List indexing throws; each action below captures this
    // note's id.
    val note = items[index]
    NoteCard(
        note = note,
        onClick = { onOpenNote(note.id) },
        onDelete = {
            vm.deleteNote(note.id) { deleted ->
                // Offer an undo that puts the deleted note back.
                coroutineScope.launch {
                    // showSnackbar suspends until the snackbar is dismissed or Undo is tapped,
                    // hence the launch.
                    val result = snackbarHostState.showSnackbar(message = "Note deleted", actionLabel = "Undo")
                    if (result == SnackbarResult.ActionPerformed) {
                        vm.restore(deleted)
                    }
                }
            }
        },
        onPin = {
            vm.pinToWidget(note.id)
            coroutineScope.launch {
                // Confirmation only; the result is ignored because this snackbar has no action.
                snackbarHostState.showSnackbar(message = "Note pinned to the home-screen widget.")
            }
        },
    )
}
