package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import click.valinor.stickynotes.di.AppContainer

@Composable
fun NotesListScreen(
    container: AppContainer,
    onNoteClick: (String) -> Unit,
    onChat: () -> Unit,
    onSettings: () -> Unit,
) {
    val vm: NotesListViewModel = viewModel {
        NotesListViewModel(container.notesRepository, container.syncEngine, container.syncPrefs) { updateWidgets(container) }
    }
    val notes by vm.notes.collectAsState()
    val query by vm.query.collectAsState()
    val syncStatus by vm.syncStatus.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sticky Notes") },
                actions = {
                    TopAppBarActions(
                        onChat,
                        onSettings,
                        syncStatus,
                        { Icon(Icons.AutoMirrored.Filled.Chat, "chat") },
                        { Icon(Icons.Default.Settings, "settings") },
                    )
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { vm.createNote { onNoteClick(it) } }) {
                Icon(Icons.Default.Add, "new note")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { vm.query.value = it },
                placeholder = { Text("Search notes") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(160.dp),
                contentPadding = PaddingValues(12.dp),
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(
                    count = notes.size,
                    key = NoteKeyLookup({ it.id }, notes),
                    contentType = NoContentType(notes),
                    span = ItemSpanLookup({ StaggeredGridItemSpan.SingleLane }, notes),
                ) { index ->
                    NoteItemContent(notes, onNoteClick, vm, coroutineScope, snackbarHostState, index)
                }
            }
        }
    }
}
