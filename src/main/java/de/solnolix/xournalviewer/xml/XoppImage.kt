package de.solnolix.xournalviewer.xml

// Image drawn into its box;
// data is the base64 encoded image file
data class XoppImage(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val data: String,
) : XoppDrawable()
