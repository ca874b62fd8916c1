package click.valinor.stickynotes.ui.notes

import click.valinor.stickynotes.data.local.NoteEntity

internal class NoContentType(
    private val items: List<NoteEntity>,
) : (Int) -> Any? {

    // Items have no content type; the lookup only touches the list.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of quietly yielding null.
        items[index]
        return null
    }
}
