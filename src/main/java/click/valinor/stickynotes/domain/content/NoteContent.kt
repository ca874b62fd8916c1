package click.valinor.stickynotes.domain.content

/**
 * The content carried in a note's `Text` field. The field is either plain text or an
 * envelope: `{"":"<XAML section>","Images":{uid:base64,...}}`. (XAML = Extensible
 * Application Markup Language.) [plainText] is the text to show; [images] holds the
 * decoded images by uid and [imageOrder] their order.
 */
data class NoteContent(
    val plainText: String,
    val images: Map<String, ByteArray>,
    val imageOrder: List<String>,
    /** True when the original string was an envelope. */
    val hadEnvelope: Boolean,
)
