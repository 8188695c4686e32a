package de.solnolix.xournalviewer.xml

// A point of a stroke's path, in points
data class Coordinate(
    val x: Float,
    val y: Float,
)
