package click.valinor.stickynotes.domain

/** A single note color in both themes: one [light]/[dark] pair per color name. */
data class NoteColorTheme(val light: NoteColorVariant, val dark: NoteColorVariant)
