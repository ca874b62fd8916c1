/*
 * Turns a per-note key function into an index-based key lookup over the note list.
 */
package click.valinor.stickynotes.ui.notes

import click.valinor.stickynotes.data.local.NoteEntity

internal class NoteKeyLookup(
    private val key: (NoteEntity) -> Any,
    private val items: List<NoteEntity>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
