package click.valinor.stickynotes.domain

import java.util.Locale

/**
 * The note color palette. Each color name maps to its on-note colors for both themes;
 * every light variant shares one text color, and every dark variant shares one body,
 * border and text color.
 */
object NoteColors {

    /** The color name used when a note's color isn't recognized. */
    const val DEFAULT_KEY = "Yellow"

    private const val LIGHT_TEXT = 0xFF3A3A3AL
    private const val DARK_TEXT = 0xFFF5F5F5L
    private const val DARK_BODY = 0xFF2B2B2BL
    private const val DARK_BORDER = 0xFF1F1F1FL

    /** name -> theme, keyed by lowercase name so lookups are case-insensitive. */
    private val palette: Map<String, NoteColorTheme> = mapOf(
        "yellow" to make(0xFFFFE66EL, 0xFFFDF4A1L, 0xFFE6D876L, 0xFFE6B800L),
        "orange" to make(0xFFFFAF6EL, 0xFFFFD7A8L, 0xFFE6B87EL, 0xFFF28C33L),
        "green" to make(0xFF9BD98AL, 0xFFC6E6C1L, 0xFFA3C99CL, 0xFF5FBF6EL),
        "blue" to make(0xFF7FC8F0L, 0xFFB8DFF0L, 0xFF8FC3DBL, 0xFF3D9BD9L),
        "pink" to make(0xFFF0A0C6L, 0xFFF5C4D8L, 0xFFDE9DBCL, 0xFFE667A0L),
        "purple" to make(0xFFC5A3E8L, 0xFFD9C9EEL, 0xFFB99FD4L, 0xFF9B72D9L),
        "grey" to make(0xFFC9C9C9L, 0xFFD6D6D6L, 0xFFB0B0B0L, 0xFF767676L),
    )

    /** The color names, title-cased, in display order. */
    val orderedKeys: List<String> =
        listOf("Yellow", "Orange", "Green", "Blue", "Pink", "Purple", "Grey")

    private fun make(lightHeader: Long, lightBody: Long, lightBorder: Long, darkHeader: Long): NoteColorTheme =
        NoteColorTheme(
            NoteColorVariant(header = lightHeader, body = lightBody, border = lightBorder, text = LIGHT_TEXT),
            NoteColorVariant(header = darkHeader, body = DARK_BODY, border = DARK_BORDER, text = DARK_TEXT),
        )

    /** The palette theme for a stored color name; the default theme for unknown. */
    fun theme(key: String?): NoteColorTheme =
        palette[key?.lowercase(Locale.ROOT)]
            ?: palette.getValue(DEFAULT_KEY.lowercase(Locale.ROOT))

    /** The renderable variant for a stored color name in the given theme. */
    fun resolve(key: String?, dark: Boolean): NoteColorVariant = theme(key).let { if (dark) it.dark else it.light }
}
