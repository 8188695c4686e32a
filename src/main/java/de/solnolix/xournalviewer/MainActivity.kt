/*
 * Shows a gzip-compressed .xopp document as a vertically scrolling list of pages. The file comes
 * either from the system document picker or from the launching intent. Its stream is unzipped and
 * parsed by XoppXmlParser into pages, and each page is sized to the list width. XoppPageView draws
 * each page on a Canvas by walking its layers and passing every element to a draw function for
 * plain strokes, variable-width strokes, text or images. All of these share one scale factor:
 * canvas width divided by page width. The chosen Uri is held in Compose state, so picking another
 * file recomposes the list and parses the new file.
 */
package de.solnolix.xournalviewer

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import de.solnolix.xournalviewer.ui.theme.XournalViewerTheme
import de.solnolix.xournalviewer.xml.Coordinate
import de.solnolix.xournalviewer.xml.XoppImage
import de.solnolix.xournalviewer.xml.XoppPage
import de.solnolix.xournalviewer.xml.XoppStroke
import de.solnolix.xournalviewer.xml.XoppText
import de.solnolix.xournalviewer.xml.XoppVariableStroke
import de.solnolix.xournalviewer.xml.XoppXmlParser
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import org.xmlpull.v1.XmlPullParserException

private val emptyContent: @Composable () -> Unit = { }

private val dividerItem: @Composable LazyItemScope.() -> Unit = { Divider() }

private val openFileIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_open_file), "Floating action button.")
}

/**
 * Hosts the whole UI in Compose; the selected Uri and the measured list width are the only state
 * it keeps.
 */
class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            XournalViewerTheme {
                // Null until a document is picked or supplied, and while it is null the list shows
                // no items.
                val fileChooseResult = remember { mutableStateOf<Uri?>(null) }
                val launcher =
                    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> fileChooseResult.value = uri }
                // A data Uri on the launching intent is written into the same state as a picked
                // file.
                intent.data?.let { fileChooseResult.value = it }
                Scaffold(
                    topBar = { TopAppBar(title = { Text(text = stringResource(id = R.string.app_name)) }) },
                    floatingActionButton = { OpenFileButton(fileSelectionLauncher = launcher) }
                ) { innerPadding ->
                    val context = LocalContext.current
                    Surface(modifier = Modifier.padding(innerPadding)) {
                        // Stays 0.dp until the first layout pass reports a size, so the first
                        // pages built get zero width and height until the list is measured.
                        val componentWidth = remember { mutableStateOf(0.dp) }
                        val density = LocalDensity.current
                        LazyColumn(modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned { coordinates ->
                                componentWidth.value = with(density) {
                                    // The layout size is in pixels, so it is converted to dp with
                                    // the current density to match the Dp arithmetic below.
                                    coordinates.size.width.toDp()
                                }
                            }) {
                            // Opening and parsing run inside the LazyColumn content builder, so
                            // they repeat whenever that builder runs again.
                            fileChooseResult.value?.let {
                                try {
                                    val inputStream = contentResolver.openInputStream(it)
                                    val gZIPInputStream = GZIPInputStream(inputStream)
                                    val parsedXopp = XoppXmlParser().parse(gZIPInputStream)
                                    parsedXopp.forEach {page ->
                                        item {
                                            // Dp divided by page units gives Dp per page unit;
                                            // e.g. a 360.dp list and a 595-unit page give about
                                            // 0.605.dp per unit, so the width is 360.dp and a
                                            // 842-unit height becomes about 509.dp, which keeps
                                            // the page's aspect ratio.
                                            val componentScaleFactor =
                                                componentWidth.value / page.width
                                            XoppPageView(
                                                page = page,
                                                modifier = Modifier
                                                    .width(page.width * componentScaleFactor)
                                                    .height(componentScaleFactor * page.height),
                                                density = density
                                            )
                                        }
                                        // A 16.dp divider follows every page, including the last
                                        // one.
                                        item {HorizontalDivider(Modifier.height(16.dp))}
                                    }
                                } catch (e: ZipException) {
                                    // Raised when the stream does not have a valid gzip header or
                                    // body.
                                    Toast.makeText(
                                        context,
                                        "Error opening File. Make sure it is a valid .xopp file. (no gzip)",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } catch (e: XmlPullParserException) {
                                    Toast.makeText(
                                        context,
                                        "Error opening File. Make sure it is a valid .xopp file. (xml error)",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one page in pixel space scaled to the canvas width; density is passed on only so text can
 * turn pixel sizes back into sp.
 */
@Composable
fun XoppPageView(page: XoppPage, modifier: Modifier = Modifier, density: Density) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        // Pixels per page unit; the height is not used here because the caller already sized the
        // canvas to the page's aspect ratio.
        val scale = size.width / page.width
        // Paints the page background first so every element is drawn over white.
        drawRect(Color.White, Offset.Zero, Size(page.width, page.height) * scale)
        // Layers and their elements are drawn in list order, so later items paint over earlier
        // ones.
        for (layer in page.layers)
            for (element in layer.elements)
                // Elements that match none of these branches are not drawn.
                when (element) {
                is XoppStroke -> drawXoppStroke(this, element, scale)
                is XoppVariableStroke -> drawXoppVariableStroke(this, element, scale)
                is XoppText -> drawXoppText(this, textMeasurer, element, scale, density)
                is XoppImage -> drawXoppImage(this, element, scale)
                }
    }
}

/**
 * The base64 image data is decoded again on every draw.
 */
fun drawXoppImage(drawScope: DrawScope, image: XoppImage, scale: Float) {
    val imageBytes = Base64.decode(image.data, Base64.DEFAULT)
    // Data that BitmapFactory cannot decode is skipped without an error.
    val imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return
    // Destination size in whole pixels; e.g. left 10, right 110 at scale 2 gives 200.
    val width = ((image.right - image.left) * scale).toInt()
    val height = ((image.bottom - image.top) * scale).toInt()
    // A zero or negative box (right not greater than left, or bottom not greater than top) draws
    // nothing.
    if (width <= 0 || height <= 0) return
    // The whole bitmap is stretched into the scaled box, whatever its own aspect ratio.
    drawScope.drawImage(
        imageBitmap.asImageBitmap(),
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(imageBitmap.width, imageBitmap.height),
        dstOffset = IntOffset((image.left * scale).toInt(), (image.top * scale).toInt()),
        dstSize = IntSize(width, height)
    )
}

fun drawXoppText(
    drawScope: DrawScope,
    textMeasurer: TextMeasurer,
    xoppText: XoppText,
    scale: Float,
    density: Density
) {
    // size times scale is the wanted pixel height, and dividing by density turns it into sp units;
    // e.g. size 12, scale 2, density 3 gives 8.sp, which is 24px at a font scale of 1.
    val fontSize = xoppText.size * scale / density.density
    var fontFamily = FontFamily.Default
    // Order matters: a name containing both "mono" and "sans" maps to Monospace, and "sans serif"
    // maps to SansSerif before the serif test is reached; any other name keeps the default family.
    if ("mono|code".toRegex().containsMatchIn(xoppText.font.lowercase())) fontFamily = FontFamily.Monospace
    else if (xoppText.font.lowercase().contains("sans")) fontFamily = FontFamily.SansSerif
    else if (xoppText.font.lowercase().contains("serif")) fontFamily = FontFamily.Serif

    // x and y are used as the top-left corner of the laid-out text block.
    drawScope.drawText(
        textMeasurer = textMeasurer,
        text = xoppText.text.replace("\t", "\t\t\t\t"),
        topLeft = Offset(xoppText.x * scale, xoppText.y * scale),
        style = TextStyle(fontSize = fontSize.sp, fontFamily = fontFamily)
    )
}

/**
 * The first point starts the path and every later point adds a straight segment; an empty list
 * gives an empty path and a single point gives only a move.
 */
fun getPathOfXoppStrokeCoordinates(coords: List<Coordinate>, scale: Float): Path {
    val path = Path()
    for ((index, point) in coords.withIndex()) {
        if (index == 0) path.moveTo(point.x * scale, point.y * scale)
        else path.lineTo(point.x * scale, point.y * scale)
    }
    return path
}

fun drawXoppStroke(drawScope: DrawScope, stroke: XoppStroke, scale: Float) {
    val path = getPathOfXoppStrokeCoordinates(stroke.path, scale)
    // Any non-null fill draws the interior at half the stroke colour's alpha; the fill value
    // itself is not read here.
    stroke.fill?.let {
        drawScope.drawPath(path, stroke.color.copy(alpha = stroke.color.alpha * 0.5f), style = Fill)
    }

    // The outline is drawn after the fill so it stays on top; any cap style other than "round"
    // draws square caps.
    drawScope.drawPath(
        path,
        stroke.color,
        style = Stroke(
            width = stroke.width * scale,
            cap = if (stroke.capStyle == "round") StrokeCap.Round else StrokeCap.Square
        )
    )
}

fun drawXoppVariableStroke(drawScope: DrawScope, stroke: XoppVariableStroke, scale: Float) {
    // Here the fill value is read as an alpha on a 0–255 scale; e.g. fill 128 on an opaque colour
    // gives about 0.5 alpha.
    stroke.fill?.let {
        drawScope.drawPath(
            getPathOfXoppStrokeCoordinates(stroke.path, scale),
            stroke.color.copy(alpha = stroke.color.alpha * (it / 255f)),
            style = Fill
        )
    }

    var prev: Coordinate? = null
    // Each segment runs from the previous point to the current one and uses the width stored at
    // the current index.
    for ((index, coordinate) in stroke.path.withIndex()) {
        // If that width is missing, the last width is used; if the list is empty, the segment is
        // skipped. E.g. three points with widths [2, 4] draw both segments at width 4.
        prev?.let { point ->
            val width = stroke.widths.getOrNull(index) ?: stroke.widths.lastOrNull() ?: return@let
            // Segments are drawn as separate lines with caps rather than as one path, so the width
            // can change from segment to segment.
            drawScope.drawLine(
                stroke.color,
                Offset(point.x * scale, point.y * scale),
                Offset(coordinate.x * scale, coordinate.y * scale),
                width * scale,
                cap = if (stroke.capStyle == "round") StrokeCap.Round else StrokeCap.Square
            )
        }
        // The first point only seeds prev, so a one-point stroke draws no line.
        prev = coordinate
    }
}

@Composable
fun OpenFileButton(fileSelectionLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    FloatingActionButton(onClick = {
        fileSelectionLauncher.launch(arrayOf("application/*"))
    }) {
        Icon(Icons.Default.Add, "Open File")
    }
}
