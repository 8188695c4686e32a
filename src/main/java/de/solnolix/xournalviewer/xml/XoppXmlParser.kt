/*
 * Reads a gzip-compressed xournalpp XML document with a pull parser and turns it into a list of
 * pages, each holding layers of strokes, texts and images. parse opens the parser and moves to the
 * root tag, then readXoppFile, readPage and readLayer each descend one element level, looping
 * until their own end tag and handing unknown children to skip. Every read method starts on its
 * element's start tag and returns with the parser on the matching end tag, so the caller's next()
 * moves on to the following sibling. Text bodies are read through readContent.
 */
package de.solnolix.xournalviewer.xml

import android.util.Xml

import androidx.compose.ui.graphics.Color

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.zip.GZIPInputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Passing null to require means only the event type and tag name are checked, not a namespace.
 */
private val ns: String? = null

// XML Parser for xournalpp files.

class XoppXmlParser {

    @Throws(
        XmlPullParserException::class,
        IOException::class,
        IllegalAccessException::class,
        InvocationTargetException::class
    )
    fun parse(gzInputStream: GZIPInputStream): List<XoppPage> {
        // use closes the stream whether readXoppFile returns or throws.
        gzInputStream.use { inputStream ->
            val parser: XmlPullParser = Xml.newPullParser()
            // With namespace processing off, tag names are compared exactly as written in the
            // file.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(inputStream, null)
            // Moves to the first start tag, which readXoppFile requires to be xournal.
            parser.nextTag()
            return readXoppFile(parser)
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readXoppFile(parser: XmlPullParser) : List<XoppPage> {
        val ret = mutableListOf<XoppPage>()
        parser.require(XmlPullParser.START_TAG, ns, "xournal")
        // Children are fully consumed by readPage or skip, so the first END_TAG seen here is the
        // closing xournal tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace and text between child elements is ignored.
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "page" -> ret.add(readPage(parser))
                else -> skip(parser)
            }
        }
        return ret
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readPage(parser: XmlPullParser) : XoppPage {
        parser.require(XmlPullParser.START_TAG, ns, "page")

        // Get page width and height
        var pageWidth = 595.28f
        var pageHeight = 841.89f
        if (parser.name == "page") {
            val pageAttributeWidth = parser.getAttributeValue(null, "width")
            // Width and height must be present and numeric: a missing attribute gives null and a
            // non-numeric one makes toFloat throw, aborting the whole parse.
            pageWidth = pageAttributeWidth.toFloat() // in points
            val pageAttributeHeight = parser.getAttributeValue(null, "height")
            pageHeight = pageAttributeHeight.toFloat() // in points
        }
        val layers: MutableList<XoppLayer> = mutableListOf()

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            when (parser.name) {
                "layer" -> layers.add(readLayer(parser))
                else -> skip(parser)
            }
        }

        return XoppPage(pageWidth, pageHeight, layers)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readLayer(parser: XmlPullParser) : XoppLayer {
        parser.require(XmlPullParser.START_TAG, ns, "layer")

        val drawables: MutableList<XoppDrawable> = mutableListOf()

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            // Each recognised child is turned into one drawable, kept in document order; any other
            // child is skipped with its whole subtree.
            when (parser.name) {
                "stroke" -> drawables.add(readStroke(parser))
                "text" -> drawables.add(readText(parser))
                "image" -> drawables.add(readImage(parser))
                else -> skip(parser)
            }
        }

        return XoppLayer(drawables)
    }

    /**
     * Expects eight hex digits in red, green, blue, alpha order after removing '#': "#ff000080"
     * gives red 255, green 0, blue 0, alpha 128. Only non-hex digits fall back to black; the catch
     * handles NumberFormatException alone.
     */
    private fun strToColor(input: String): Color {
        val hex: String = input.uppercase().replace("#", "")
        return try {
            Color(
                hex.slice(0..1).toInt(16),
                hex.slice(2..3).toInt(16),
                hex.slice(4..5).toInt(16),
                hex.slice(6..7).toInt(16)
            )
        } catch (e: NumberFormatException) {
            Color.Black
        }
    }

    private fun readStroke(parser: XmlPullParser) : XoppStrokeBase {
        parser.require(XmlPullParser.START_TAG, ns, "stroke")

        val tool: String? = parser.getAttributeValue(null, "tool")
        val color: Color = strToColor(parser.getAttributeValue(null, "color"))

        // TODO: capStyle=" butt | round | square"
        val cap: String = parser.getAttributeValue(null, "capStyle")

        val fillAttr: String? = parser.getAttributeValue(null, "fill")
        // An absent fill gives null; a value that is not an integer throws.
        val fill: Int? = fillAttr?.toInt()

        val widthValues: String = parser.getAttributeValue(null, "width")
        // One value gives a constant-width XoppStroke. With several, the first is dropped and the
        // rest become the variable widths: "1.4 1.2 1.6" gives [1.2, 1.6].
        val widths = widthValues.split(" ")

        // The body is split on single spaces, so doubled spaces yield empty tokens and toFloat
        // then throws.
        val path = readContent(parser).split(" ")
        val pathList = mutableListOf<Coordinate>()
        // Tokens are paired in order: "10 20 30 40" gives (10, 20) and (30, 40); an odd token
        // count leaves a one-element chunk and it[1] throws.
        path.chunked(2).map {
            pathList.add(Coordinate(it[0].toFloat(), it[1].toFloat()))
        }

        // readContent has already moved to the next tag; this confirms it is the stroke's own end
        // tag, so the stroke may hold no child elements.
        parser.require(XmlPullParser.END_TAG, ns, "stroke")
        return if (widths.size == 1) {
            XoppStroke(tool, color, widths[0].toFloat(), cap, pathList, fill)
        } else {
            val floatWidths = widths.slice(1..(widths.size-1)).map { it.toFloat() }
            XoppVariableStroke(tool, color, floatWidths, cap, pathList, fill)
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser) : XoppText {
        parser.require(XmlPullParser.START_TAG, ns, "text")

        // font, size, x, y and color are all required; a missing one fails on the null value.
        val font: String = parser.getAttributeValue(null, "font")
        // TODO: handle font sizes with units like pt, px
        val size: Float = parser.getAttributeValue(null, "size").toFloat()
        val x: Float = parser.getAttributeValue(null, "x").toFloat()
        val y: Float = parser.getAttributeValue(null, "y").toFloat()
        val color: Color = strToColor(parser.getAttributeValue(null, "color"))

        val content: String = readContent(parser)

        parser.require(XmlPullParser.END_TAG, ns, "text")
        return XoppText(font, size, x, y, color, content)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readImage(parser: XmlPullParser) : XoppImage {
        parser.require(XmlPullParser.START_TAG, ns, "image")

        val top: Float = parser.getAttributeValue(null, "top").toFloat()
        val bottom: Float = parser.getAttributeValue(null, "bottom").toFloat()
        val left: Float = parser.getAttributeValue(null, "left").toFloat()
        val right: Float = parser.getAttributeValue(null, "right").toFloat()

        val content: String = readContent(parser)

        parser.require(XmlPullParser.END_TAG, ns, "image")
        // Arguments are passed as left, top, right, bottom, not in the order they were read.
        return XoppImage(left, top, right, bottom, content)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTitle(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "title")
        val title: String = readContent(parser)
        parser.require(XmlPullParser.END_TAG, ns, "title")
        return title
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readLink(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "link")
        var link = ""
        val tag = parser.name
        val relType = parser.getAttributeValue(null, "rel")
        if (tag == "link" && relType == "alternate") {
            link = parser.getAttributeValue(null, "href")
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, ns, "link")
        return link
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readSummary(parser: XmlPullParser): String {
        parser.require(XmlPullParser.START_TAG, ns, "summary")
        val summary: String = readContent(parser)
        parser.require(XmlPullParser.END_TAG, ns, "summary")
        return summary
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readContent(parser: XmlPullParser): String {
        var result = ""
        // One step past the start tag: a text event is kept and nextTag moves on to the end tag;
        // for an empty element the step lands directly on the end tag and "" is returned.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        // Must be called on a start tag, otherwise the depth count would be off; anything else
        // throws IllegalStateException.
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
