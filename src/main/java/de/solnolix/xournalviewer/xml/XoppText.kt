package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

// Text si just a string with some
// additional position and color
// information
data class XoppText(
    val font: String,
    val size: Float,
    val x: Float,
    val y: Float,
    val color: Color,
    val text: String,
) : XoppDrawable()
