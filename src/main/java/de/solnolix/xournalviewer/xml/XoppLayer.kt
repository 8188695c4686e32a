package de.solnolix.xournalviewer.xml

// A layer holds its drawables in file order
data class XoppLayer(
    val elements: List<XoppDrawable>,
)
