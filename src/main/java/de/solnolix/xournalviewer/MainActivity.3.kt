package de.solnolix.xournalviewer

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import de.solnolix.xournalviewer.xml.Coordinate
import de.solnolix.xournalviewer.xml.XoppImage
import de.solnolix.xournalviewer.xml.XoppPage
import de.solnolix.xournalviewer.xml.XoppStroke
import de.solnolix.xournalviewer.xml.XoppText
import de.solnolix.xournalviewer.xml.XoppVariableStroke

@Composable
fun XoppPageView(page: XoppPage, modifier: Modifier = Modifier, density: Density) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        // Scale maps page units to canvas pixels from the width alone, so the height keeps the
        // page's aspect ratio. A 612-wide page on a 1224 px canvas gives scale 2.
        val scale = size.width / page.width
        drawRect(Color.White, Offset.Zero, Size(page.width, page.height) * scale)
        for (layer in page.layers)
            for (element in layer.elements)
                when (element) {
                is XoppStroke -> drawXoppStroke(this, element, scale)
                is XoppVariableStroke -> drawXoppVariableStroke(this, element, scale)
                is XoppText -> drawXoppText(this, textMeasurer, element, scale, density)
                is XoppImage -> drawXoppImage(this, element, scale)
                }
    }
}

fun drawXoppImage(drawScope: DrawScope, image: XoppImage, scale: Float) {
    val imageBytes = Base64.decode(image.data, 0)
    // Data that does not decode as a bitmap is skipped silently.
    val imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return
    val width = ((image.right - image.left) * scale).toInt()
    val height = ((image.bottom - image.top) * scale).toInt()
    // Zero-size or inverted boxes, including ones that truncate to 0 px, are not drawn.
    if (width <= 0 || height <= 0) return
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
    // .sp multiplies by density again (at font scale 1), so dividing here makes size 12 at scale 2
    // end up as 24 px.
    val fontSize = xoppText.size * scale / density.density
    var fontFamily = FontFamily.Default
    // Order matters: "mono|code" wins first, and "sans" is tested before "serif" because "sans
    // serif" contains both.
    if ("mono|code".toRegex().containsMatchIn(xoppText.font.lowercase())) fontFamily = FontFamily.Monospace
    else if (xoppText.font.lowercase().contains("sans")) fontFamily = FontFamily.SansSerif
    else if (xoppText.font.lowercase().contains("serif")) fontFamily = FontFamily.Serif

    drawScope.drawText(
        textMeasurer = textMeasurer,
        text = xoppText.text.replace("\t", "\t\t\t\t"),
        topLeft = Offset(xoppText.x * scale, xoppText.y * scale),
        style = TextStyle(fontSize = fontSize.sp, fontFamily = fontFamily)
    )
}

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
    stroke.fill?.let {
        // The fill is drawn before the outline so the outline stays on top. This ignores the fill
        // value and always halves alpha.
        drawScope.drawPath(path, stroke.color.copy(alpha = stroke.color.alpha * 0.5f), style = Fill)
    }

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
    stroke.fill?.let {
        drawScope.drawPath(
            getPathOfXoppStrokeCoordinates(stroke.path, scale),
            stroke.color.copy(alpha = stroke.color.alpha * (it / 255f)),
            style = Fill
        )
    }

    var prev: Coordinate? = null
    for ((index, coordinate) in stroke.path.withIndex()) {
        prev?.let { point ->
            val width = stroke.widths.getOrNull(index) ?: stroke.widths.lastOrNull() ?: return@let
            drawScope.drawLine(
                stroke.color,
                Offset(point.x * scale, point.y * scale),
                Offset(coordinate.x * scale, coordinate.y * scale),
                width * scale,
                cap = if (stroke.capStyle == "round") StrokeCap.Round else StrokeCap.Square
            )
        }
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
