package de.solnolix.xournalviewer.xml

// Page size in points,
// layers drawn bottom to top
data class XoppPage(
    val width: Float,
    val height: Float,
    val layers: List<XoppLayer>,
)
