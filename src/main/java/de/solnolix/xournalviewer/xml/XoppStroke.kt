package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

/**
 * Stroke with one width.
 */
data class XoppStroke(
    val tool: String?,
    val color: Color,
    val width: Float,
    val capStyle: String?,
    val path: List<Coordinate>,
    val fill: Int? = null,
) : XoppStrokeBase()
