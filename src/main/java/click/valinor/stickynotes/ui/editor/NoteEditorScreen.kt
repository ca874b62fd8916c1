/*
 * Renders the editor for one note and sends every user action to a NoteEditorViewModel tied to
 * that note's id. The screen reads the view model's colorKey, images, text and missing flag, and
 * calls setColor, addImage, removeImage, onTextChange and delete in response to taps and typing.
 * Palette visibility and the two pending confirmations live in remembered local state, so they
 * reset when the screen leaves composition. Both confirmation dialogs are composed after the
 * Scaffold, so they draw on top of it. When the note is reported missing, the screen closes itself
 * and draws nothing.
 */
package click.valinor.stickynotes.ui.editor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import click.valinor.stickynotes.di.AppContainer
import click.valinor.stickynotes.domain.NoteColors
import click.valinor.stickynotes.ui.theme.bodyColor
import click.valinor.stickynotes.ui.theme.headerColor
import click.valinor.stickynotes.ui.theme.textColor

@Composable
fun NoteEditorScreen(container: AppContainer, noteId: String, onClose: () -> Unit) {
    // Passing noteId as the key gives each note its own view model within the same owner, so
    // opening another note never reuses this note's state; the factory lambda runs only when no
    // instance exists yet for that key.
    val vm: NoteEditorViewModel = viewModel(key = noteId) {
        NoteEditorViewModel(container.notesRepository, container.appScope, noteId)
    }
    val context = LocalContext.current
    // Every color on the screen comes from this variant, so a color change or a switch of system
    // theme recolors the whole editor on the next recomposition.
    val variant = NoteColors.resolve(vm.colorKey, isSystemInDarkTheme())
    var paletteOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Null means no removal dialog is shown; otherwise it holds the first component of the image
    // pair the user long-pressed or tapped.
    var imageToRemove by remember { mutableStateOf<String?>(null) }

    // LaunchedEffect(Unit) calls onClose once, after composition, rather than during it; the early
    // return skips the Scaffold and both dialogs.
    if (vm.missing) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    Scaffold(
        containerColor = bodyColor(variant),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = textColor(variant))
                    }
                },
                actions = {
                    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                        if (uri != null) vm.addImage(context, uri)
                    }
                    IconButton(onClick = { paletteOpen = !paletteOpen }) {
                        Icon(Icons.Default.Palette, "color", tint = textColor(variant))
                    }
                    IconButton(onClick = { imagePicker.launch("image/*") }) {
                        Icon(Icons.Default.AddPhotoAlternate, "add image", tint = textColor(variant))
                    }
                    IconButton(onClick = { confirmDelete = true }) {
                        Icon(Icons.Default.Delete, "delete", tint = textColor(variant))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = headerColor(variant),
                    titleContentColor = textColor(variant),
                    navigationIconContentColor = textColor(variant),
                    actionIconContentColor = textColor(variant),
                ),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            if (paletteOpen) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Swatches are resolved with dark set to false, so the palette always shows
                    // the light variants, while the selection ring uses the current variant's text
                    // color to stay visible on this background.
                    NoteColors.orderedKeys.forEach { key ->
                        val v = NoteColors.resolve(key, false)
                        // The comparison ignores case, so a stored key that differs only in case
                        // from an ordered key still shows as selected.
                        val selected = key.equals(vm.colorKey, ignoreCase = true)
                        Box(
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(headerColor(v))
                                .border(
                                    width = if (selected) 3.dp else 1.dp,
                                    color = if (selected) textColor(variant) else Color(0x33000000),
                                    shape = CircleShape,
                                )
                                .semantics { contentDescription = key }
                                .combinedClickable(onClick = { vm.setColor(key); paletteOpen = false }),
                        )
                    }
                }
            }

            // The row is left out entirely when there are no images, so its vertical padding does
            // not push the text field down.
            if (vm.images.isNotEmpty()) {
                LazyRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // The first component of each pair serves as the lazy list key, so it must be
                    // unique across the list, because LazyRow rejects duplicate keys.
                    items(vm.images, key = { it.first }) { img ->
                        ImageItem(img) { imageToRemove = img.first }
                    }
                }
            }

            // Filling the remaining space makes the whole area below the images tappable for
            // typing; the transparent container and indicator colors let the note's body color
            // show through.
            TextField(
                value = vm.text,
                onValueChange = vm::onTextChange,
                modifier = Modifier.fillMaxSize(),
                placeholder = { Text("Write a note…", color = textColor(variant)) },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textColor(variant),
                    unfocusedTextColor = textColor(variant),
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    cursorColor = textColor(variant),
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        }
    }

    // The dialog flag is cleared before delete runs, and onClose is handed to delete so the view
    // model decides when to leave the screen.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; vm.delete(onClose) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete note?") },
            text = { Text("This permanently removes the note and its images.") },
        )
    }
    // The dialog stays while imageToRemove is non-null; Remove deletes by that id and then clears
    // it, and Cancel or dismissal only clears it.
    imageToRemove?.let { imageId ->
        AlertDialog(
            onDismissRequest = { imageToRemove = null },
            confirmButton = { TextButton(onClick = { vm.removeImage(imageId); imageToRemove = null }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { imageToRemove = null }) { Text("Cancel") } },
            title = { Text("Remove image?") },
        )
    }
}
