package click.valinor.stickynotes.domain.content

import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/** Reads the text and the image references out of a note's XAML `Section`. */
object XamlPlainText {

    /** [text] has one line per `Paragraph`; [imageOrder] holds the image `Tag`s in document order. */
    data class Extracted(val text: String, val imageOrder: List<String>)

    /** Null when [xaml] does not parse. */
    fun extract(xaml: String): Extracted? {
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(xaml))).documentElement
        } catch (e: Exception) {
            return null
        }
        val images = mutableListOf<String>()
        val elements = root.getElementsByTagName("*")
        for (i in 0 until elements.length) {
            val element = elements.item(i) as Element
            if (element.tagName in IMAGE_TAGS) element.getAttribute("Tag").takeIf { it.isNotEmpty() && it !in images }?.let { images += it }
        }
        val lines = mutableListOf<String>()
        val paragraphs = root.getElementsByTagName("Paragraph")
        for (i in 0 until paragraphs.length) {
            val paragraph = paragraphs.item(i) as Element
            val runs = paragraph.getElementsByTagName("Run")
            // A paragraph that only holds an image adds no line of text.
            if (runs.length == 0 && IMAGE_TAGS.any { paragraph.getElementsByTagName(it).length > 0 }) continue
            lines += (0 until runs.length).joinToString("") { runs.item(it).textContent }
        }
        return Extracted(lines.joinToString("\n"), images)
    }

    private val IMAGE_TAGS = setOf("InlineUIContainer", "Image")
}
