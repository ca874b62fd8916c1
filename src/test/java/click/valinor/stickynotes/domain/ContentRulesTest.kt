/*
 * Unit tests of note content encoding that need no Android runtime. NoteContentCodec.write and
 * parse are tested on plain strings and on the JSON envelope, whose empty-string key holds XAML
 * and whose Images map holds Base64 images. XamlPlainText.extract is checked for line order and
 * image-tag order. ServerTime.parseMs is checked with instants, offsets, zoneless times and
 * unreadable input.
 */
package click.valinor.stickynotes.domain

import click.valinor.stickynotes.domain.content.NoteContentCodec
import click.valinor.stickynotes.domain.content.XamlPlainText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** NoteContentCodec with XamlPlainText, and ServerTime's formats. */
class ContentRulesTest {

    @Test fun plainTextIsWrittenAndReadAsIs() {
        // With no images, write returns the text unchanged rather than wrapping it in an envelope.
        assertEquals("just text", NoteContentCodec.write("just text", emptyMap(), emptyList()))
        val parsed = NoteContentCodec.parse("just text")
        assertEquals("just text", parsed.plainText)
        // hadEnvelope false tells callers that the stored string was plain text.
        assertFalse(parsed.hadEnvelope)
        // JSON that is not the envelope is text too.
        assertEquals("""{"a":1}""", NoteContentCodec.parse("""{"a":1}""").plainText)
    }

    @Test fun envelopeRoundTripKeepsLinesEscapedCharactersImagesAndOrder() {
        val text = "Fish & chips <hot>\r\nline \"two\" 'x'\nthird"
        // The map lists b before a while the order list says a, b, so the round trip shows that
        // order comes from the list, not the map.
        val images = mapOf("b" to byteArrayOf(2), "a" to byteArrayOf(1, 1))
        val written = NoteContentCodec.write(text, images, listOf("a", "b"))
        // One paragraph per line, then one per image.
        assertEquals(5, Regex("<Paragraph>").findAll(Json.parseToJsonElement(written).jsonObject[""]!!.jsonPrimitive.content).count())
        val parsed = NoteContentCodec.parse(written)
        assertTrue(parsed.hadEnvelope)
        // The \r\n comes back as \n, while &, <, >, double and single quotes survive the XAML
        // escaping.
        assertEquals("Fish & chips <hot>\nline \"two\" 'x'\nthird", parsed.plainText)
        assertEquals(listOf("a", "b"), parsed.imageOrder)
        assertArrayEquals(byteArrayOf(1, 1), parsed.images["a"])
    }

    @Test fun xamlGivesOneLinePerParagraphAndImageTagsInDocumentOrder() {
        val xaml = "<Section><Paragraph><Run>one</Run><Run> more</Run></Paragraph>" +
            "<Paragraph><InlineUIContainer Tag=\"y\"><Image Tag=\"y\"/></InlineUIContainer></Paragraph>" +
            "<Paragraph><Run>two</Run></Paragraph><Paragraph><Image Tag=\"x\"/></Paragraph></Section>"
        val extracted = XamlPlainText.extract(xaml)!!
        // The first paragraph's two Runs join into one line, and the image-only paragraphs add no
        // line.
        assertEquals("one more\ntwo", extracted.text)
        // y is counted once though both InlineUIContainer and Image carry it; order follows the
        // document, not the alphabet.
        assertEquals(listOf("y", "x"), extracted.imageOrder)
        // Unclosed XAML gives null rather than partial text.
        assertNull(XamlPlainText.extract("<Section><Paragraph>"))
    }

    @Test fun badBase64IsDroppedAndUnparsableXamlFallsBackToTheRawString() {
        val raw = """{"":"<Section><Paragraph><Run>hi</Run></Paragraph></Section>","Images":{"ok":"AQI=","bad":"***"}}"""
        val parsed = NoteContentCodec.parse(raw)
        assertEquals("hi", parsed.plainText)
        // The "bad" value is not valid Base64, so it is dropped from the images and from
        // imageOrder, leaving only ok.
        assertEquals(listOf("ok"), parsed.imageOrder)
        val broken = """{"":"<Section>","Images":{}}"""
        // When the envelope's XAML cannot be read, plainText is the whole raw string.
        assertEquals(broken, NoteContentCodec.parse(broken).plainText)
    }

    @Test fun serverTimeReadsEachFormatAndZeroOtherwise() {
        // One second after the epoch in UTC gives 1000 ms.
        assertEquals(1_000L, ServerTime.parseMs("1970-01-01T00:00:01Z"))
        // 01:00:01 at +01:00 is the same instant, so it also gives 1000 ms.
        assertEquals(1_000L, ServerTime.parseMs("1970-01-01T01:00:01+01:00"))
        // With no zone the time is read as UTC, and the fractional .5 adds 500 ms.
        assertEquals(1_500L, ServerTime.parseMs("1970-01-01T00:00:01.5"))
        // Unreadable text and null give 0 rather than throwing.
        assertEquals(0L, ServerTime.parseMs("yesterday"))
        assertEquals(0L, ServerTime.parseMs(null))
    }
}
