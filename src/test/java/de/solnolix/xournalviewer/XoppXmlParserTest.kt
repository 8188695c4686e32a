/*
 * Checks XoppXmlParser against small XML documents that are gzipped and then unzipped on the way
 * in, so the parser reads a decompressing stream. Parsed pages, layers and elements are compared
 * by data class equality. The tests cover page sizes, skipped tags, element kinds, colour and
 * width parsing, and fill.
 */
package de.solnolix.xournalviewer

import androidx.compose.ui.graphics.Color
import de.solnolix.xournalviewer.xml.Coordinate
import de.solnolix.xournalviewer.xml.XoppImage
import de.solnolix.xournalviewer.xml.XoppStroke
import de.solnolix.xournalviewer.xml.XoppText
import de.solnolix.xournalviewer.xml.XoppVariableStroke
import de.solnolix.xournalviewer.xml.XoppXmlParser
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XoppXmlParserTest {
    private fun parse(xml: String) = XoppXmlParser().parse(GZIPInputStream(ByteArrayInputStream(gzip(xml))))

    @Test
    fun readsPagesLayersAndTheKindsOfTheirElements() {
        val pages = parse(
            """<?xml version="1.0" standalone="no"?>
            <xournal creator="test" version="4"><title>Notes</title>
              <page width="612" height="792"><background type="solid" color="#ffffffff"/>
                <layer>
                  <stroke tool="pen" color="#ff0000ff" width="2" capStyle="round">1 2 3 4</stroke>
                  <unknown><stroke tool="pen" color="#ff0000ff" width="2" capStyle="round">1 2</stroke></unknown>
                  <text font="Sans" size="12" x="5" y="6" color="#00ff0080">Hello</text>
                  <image left="1" top="2" right="3" bottom="4">QUJD</image>
                  <text font="Serif" size="8" x="0" y="0" color="#000000ff"></text>
                </layer>
                <layer/>
              </page>
              <page width="100.5" height="50"><layer/></page>
            </xournal>"""
        )
        // Sizes are floats, so a fractional width such as 100.5 is kept.
        assertEquals(listOf(612f to 792f, 100.5f to 50f), pages.map { it.width to it.height })
        // An empty layer still yields a layer, one with no elements.
        assertEquals(listOf(2, 1), pages.map { it.layers.size })
        val elements = pages[0].layers[0].elements
        // Four elements, not five: the stroke inside the unknown tag is dropped with its parent,
        // and title and background produce nothing.
        assertEquals(listOf(XoppStroke::class, XoppText::class, XoppImage::class, XoppText::class), elements.map { it::class })
        // The arguments are font, size, x, y, colour and text; "#00ff0080" reads as red, green,
        // blue and alpha bytes, giving green at alpha 128.
        assertEquals(XoppText("Sans", 12f, 5f, 6f, Color(0, 255, 0, 128), "Hello"), elements[1])
        // Image data is kept as the given string, not decoded.
        assertEquals(XoppImage(1f, 2f, 3f, 4f, "QUJD"), elements[2])
        // An empty text element gives an empty string, not null.
        assertEquals("", (elements[3] as XoppText).text)
    }

    @Test
    fun readsStrokeWidthsColoursAndFill() {
        // Destructuring takes the first three elements; the two single calls require exactly one
        // page and one layer.
        val (one, several, notHex) = parse(
            """<xournal><page width="10" height="10"><layer>
            <stroke tool="pen" color="#FF000080" width="2" capStyle="round">1 2 3 4</stroke>
            <stroke tool="highlighter" color="#12345678" width="2.0 1.5 1.8" capStyle="butt" fill="128">1 2 3 4 5 6</stroke>
            <stroke tool="pen" color="black" width="1" capStyle="square">0 0</stroke>
            </layer></page></xournal>"""
        ).single().layers.single().elements
        val coordinates = listOf(Coordinate(1f, 2f), Coordinate(3f, 4f))
        // One width value gives an XoppStroke; without a fill attribute, fill is null.
        assertEquals(XoppStroke("pen", Color(255, 0, 0, 128), 2f, "round", coordinates, null), one)
        // Several width values give an XoppVariableStroke. Of "2.0 1.5 1.8" only the values after
        // the first are kept, two widths for three points, and fill "128" becomes 128.
        assertEquals(
            XoppVariableStroke("highlighter", Color(0x12, 0x34, 0x56, 0x78), listOf(1.5f, 1.8f), "butt", coordinates + Coordinate(5f, 6f), 128),
            several
        )
        // The name "black", which is not a hex code, still gives Color.Black.
        assertEquals(Color.Black, (notHex as XoppStroke).color)
    }
}
