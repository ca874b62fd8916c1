package click.valinor.stickynotes.domain

/**
 * The four colors a note uses for one theme variant, as ARGB values: header, body,
 * border and text.
 */
data class NoteColorVariant(val header: Long, val body: Long, val border: Long, val text: Long)
