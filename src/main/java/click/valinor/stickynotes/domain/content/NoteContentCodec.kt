package click.valinor.stickynotes.domain.content

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object NoteContentCodec {

    private val json = Json { ignoreUnknownKeys = true }

    /** Parses [raw] (a note's `Text` field). Anything that isn't an envelope is returned as plain text. */
    fun parse(raw: String?): NoteContent {
        if (raw.isNullOrEmpty()) return NoteContent("", emptyMap(), emptyList(), false)

        // Not shaped like our envelope: treat the whole string as the text.
        val obj = try {
            json.parseToJsonElement(raw) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return NoteContent(raw, emptyMap(), emptyList(), false)

        val xaml = obj.stringField("")
        val imagesObj = obj.objectField("Images")
        if (xaml.isNullOrEmpty() && imagesObj == null) {
            return NoteContent(raw, emptyMap(), emptyList(), false)
        }

        // Keep every image we can decode, in wire order; anything undecodable is dropped.
        val images = buildMap {
            imagesObj?.forEach { (uid, value) ->
                val encoded = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@forEach
                try {
                    put(uid, Base64.getDecoder().decode(encoded))
                } catch (_: IllegalArgumentException) {
                    // not valid Base64
                }
            }
        }

        val extracted = xaml?.let { XamlPlainText.extract(it) }
        val plainText = if (xaml.isNullOrEmpty()) "" else (extracted?.text ?: raw)
        val ordered = extracted?.imageOrder.orEmpty()
        val imageOrder = buildList {
            ordered.forEach { if (it in images && it !in this) add(it) }
            images.keys.forEach { if (it !in this) add(it) }
        }

        return NoteContent(plainText, images, imageOrder, hadEnvelope = true)
    }

    /**
     * Builds the `Text` string to write back. Plain text (no images) is written as-is.
     * Text that has images is wrapped in the envelope: a XAML body with the text and
     * `InlineUIContainer` references, plus the Base64 `Images` map, returned as a JSON string.
     */
    fun write(plainText: String, images: Map<String, ByteArray>, imageOrder: List<String>): String {
        if (images.isEmpty()) return plainText
        val uids = buildList {
            imageOrder.forEach { if (it in images && it !in this) add(it) }
            images.keys.forEach { if (it !in this) add(it) }
        }
        return buildJsonObject {
            put("", buildXaml(plainText, uids))
            putJsonObject("Images") { images.forEach { (uid, bytes) -> put(uid, Base64.getEncoder().encodeToString(bytes)) } }
        }.toString()
    }

    /**
     * Builds the XAML body: the text as `Paragraph`s with a `Run` each, then one paragraph per
     * image. Images are not embedded as pixels; each is referenced by a `Tag` matching its
     * `Images` key (the pixels travel in the `Images` map).
     */
    private fun buildXaml(plainText: String, imageOrder: List<String>): String = buildString {
        append("""<Section xmlns="http://schemas.microsoft.com/winfx/2006/xaml/presentation">""")
        plainText.split('\n').forEach { line ->
            append("<Paragraph><Run>").append(line.trimEnd('\r').escapeXml()).append("</Run></Paragraph>")
        }
        imageOrder.forEach { uid ->
            val escaped = uid.escapeXml()
            append("<Paragraph><InlineUIContainer Tag=\"").append(escaped).append("\"><Image Tag=\"")
                .append(escaped).append("\" Stretch=\"Uniform\" MaxWidth=\"200\" /></InlineUIContainer></Paragraph>")
        }
        append("</Section>")
    }

    private fun String.escapeXml(): String = buildString(length) {
        for (c in this@escapeXml) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(c)
        }
    }

    // Case-insensitive object lookup.
    private fun JsonObject.stringField(name: String): String? =
        (fieldIgnoreCase(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.objectField(name: String): JsonObject? = fieldIgnoreCase(name) as? JsonObject

    private fun JsonObject.fieldIgnoreCase(name: String): JsonElement? =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
