package click.valinor.stickynotes.ui

/** Navigation routes that take an argument. */
object Routes {
    fun editor(noteId: String) = "editor/$noteId"
}
