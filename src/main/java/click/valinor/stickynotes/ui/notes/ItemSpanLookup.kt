/*
 * Turns a per-note span function into an index-based span lookup, reading each index's note from
 * the given list.
 */
package click.valinor.stickynotes.ui.notes

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import click.valinor.stickynotes.data.local.NoteEntity

internal class ItemSpanLookup(
    private val span: (NoteEntity) -> StaggeredGridItemSpan,
    private val items: List<NoteEntity>,
) : (Int) -> StaggeredGridItemSpan {

    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
