package click.valinor.stickynotes.data.prefs

/** The app's theme choice; SYSTEM follows the device setting. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
