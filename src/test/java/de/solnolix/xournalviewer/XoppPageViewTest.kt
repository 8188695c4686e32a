/*
 * Renders XoppPageView alone in a bare ComponentActivity and checks pixels at known spots,
 * converting page points to pixels at 2 px a point. The elements go into one layer of a 100 × 100
 * page; draw composes that page, settles and snapshots it. The tests cover where strokes, texts
 * and images land, that an undecodable image leaves the rest drawn, and how fill sets the opacity
 * inside a closed stroke.
 */
package de.solnolix.xournalviewer

import android.graphics.Bitmap
import android.util.Base64
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import de.solnolix.xournalviewer.xml.Coordinate
import de.solnolix.xournalviewer.xml.XoppDrawable
import de.solnolix.xournalviewer.xml.XoppImage
import de.solnolix.xournalviewer.xml.XoppLayer
import de.solnolix.xournalviewer.xml.XoppPage
import de.solnolix.xournalviewer.xml.XoppStroke
import de.solnolix.xournalviewer.xml.XoppText
import de.solnolix.xournalviewer.xml.XoppVariableStroke
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XoppPageViewTest {
    /**
     * ARGB ints with full alpha, compared exactly against getPixel.
     */
    private val red = android.graphics.Color.RED
    private val blue = android.graphics.Color.BLUE
    private val white = android.graphics.Color.WHITE

    /** Draws a 100 × 100 point page at 200 px, so 2 px a point. */
    private fun draw(vararg elements: XoppDrawable): Bitmap {
        // A fresh activity per call, so each bitmap holds only this call's page.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val density = LocalDensity.current
            val page = XoppPage(100f, 100f, listOf(XoppLayer(elements.toList())))
            // The size is set in pixels through the density, so the page spans exactly 200 px at
            // any screen density: point 10 maps to pixel 20.
            XoppPageView(page, Modifier.size(with(density) { 200.toDp() }), density)
        }
        settle()
        // The first child of the content frame is the view that setContent added.
        return activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).snapshot()
    }

    /**
     * Pairs consecutive values: 10, 30, 40, 30 gives (10, 30) and (40, 30). An odd trailing value
     * fails on it[1].
     */
    private fun path(vararg xy: Float) = xy.toList().chunked(2).map { Coordinate(it[0], it[1]) }

    /**
     * DEFAULT ends lines with newlines, so the image data handed to the view contains them.
     */
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.DEFAULT)

    /** Left and right edges of the dark pixels between two rows. */
    private fun Bitmap.inkColumns(top: Int, bottom: Int): IntRange {
        // A pixel counts as dark when its blue byte, the lowest of the ARGB int, is under 128:
        // black text qualifies, blue strokes and the white page do not. The infix and binds before
        // <.
        val columns = (0 until width).filter { x -> (top until bottom).any { y -> getPixel(x, y) and 0xff < 128 } }
        // first and last throw when no column has ink, so each row band must hold some dark pixel.
        return columns.first()..columns.last()
    }

    @Test
    fun drawsStrokesTextsAndImagesWhereThePagePutsThem() {
        // A 1 × 1 green image, which the checks below expect to cover its whole 30 × 30 point box.
        val green = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, android.graphics.Color.GREEN) }
        val png = ByteArrayOutputStream().also { green.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val page = draw(
            XoppStroke("pen", Color.Red, 2f, "round", path(10f, 10f, 40f, 10f)),
            XoppVariableStroke("pen", Color.Blue, listOf(2f, 4f), "square", path(10f, 30f, 40f, 30f, 40f, 45f)),
            XoppText("Monospace", 10f, 10f, 60f, Color.Black, "iiii"),
            XoppText("Sans Serif", 10f, 10f, 75f, Color.Black, "\tiiii"),
            XoppImage(60f, 10f, 90f, 40f, base64(png)),
            XoppImage(10f, 88f, 30f, 98f, base64("not an image".toByteArray())),
        )
        // Top-right corner, outside every element: the page background is white.
        assertEquals(white, page.getPixel(190, 10))
        // Point (25, 10), midway along the red stroke.
        assertEquals(red, page.getPixel(50, 20))
        // Point (25, 30), on the blue stroke's first segment.
        assertEquals(blue, page.getPixel(50, 60))
        // Point (40, 40), on its second, vertical segment.
        assertEquals(blue, page.getPixel(80, 80))
        // Centre of the image box, which spans pixels 120–180 across and 20–80 down.
        assertEquals(android.graphics.Color.GREEN, page.getPixel(150, 50))
        // Two pixels inside the box's top-left corner, so the image fills the box to its edge.
        assertEquals(android.graphics.Color.GREEN, page.getPixel(122, 22))
        // Centre of the undecodable image's box stays white: bad data draws nothing, and the
        // elements before it still draw.
        assertEquals(white, page.getPixel(40, 186))
        // Text starts at its place, a tab is widened to four tab stops (20 px each), and a monospace
        // family sets "iiii" wider than a sans one.
        val mono = page.inkColumns(120, 150)
        // The bands 120–150 and 150–180 begin at the texts' y values of 60 and 75 points.
        val sans = page.inkColumns(150, 180)
        // Monospace starts at x = 10 points, which is 20 px; the tabbed sans text starts at 20 +
        // 80 = 100 px. The few pixels of slack allow for glyph side bearings.
        assertTrue(mono.first in 20..26 && sans.first in 100..106)
        assertTrue(mono.last - mono.first > sans.last - sans.first)
    }

    @Test
    fun fillIsHalfAlphaForOneWidthAndTheFillValueForSeveral() {
        // A closed 30 × 30 point square whose last point equals its first.
        val square = path(10f, 10f, 40f, 10f, 40f, 40f, 10f, 40f, 10f, 10f)
        val page = draw(
            XoppStroke("pen", Color.Blue, 1f, "round", square, fill = 255),
            XoppVariableStroke("pen", Color.Blue, listOf(1f, 1f, 1f, 1f), "round", square.map { Coordinate(it.x + 50, it.y) }, fill = 255),
        )
        // Point (25, 25), inside the first square.
        val halfBlue = page.getPixel(50, 50)
        // Blue at about half alpha over white keeps blue at 255 and leaves red near 255 / 2 ≈ 127.
        assertTrue(android.graphics.Color.red(halfBlue) in 120..135 && android.graphics.Color.blue(halfBlue) == 255)
        // Point (75, 25), inside the second square, where fill 255 gives opaque blue.
        assertEquals(blue, page.getPixel(150, 50))
    }
}
