/*
 * Holds a stroke with a list of widths, built when the width attribute has several values.
 */
package de.solnolix.xournalviewer.xml

import androidx.compose.ui.graphics.Color

data class XoppVariableStroke(
    val tool: String?,
    val color: Color,
    val widths: List<Float>,
    val capStyle: String?,
    val path: List<Coordinate>,
    val fill: Int? = null,
) : XoppStrokeBase()
