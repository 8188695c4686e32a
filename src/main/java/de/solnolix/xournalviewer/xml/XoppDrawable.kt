package de.solnolix.xournalviewer.xml

// Anything a layer holds and a page draws:
// strokes, texts and images
abstract class XoppDrawable
