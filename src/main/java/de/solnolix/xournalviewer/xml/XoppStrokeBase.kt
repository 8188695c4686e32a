package de.solnolix.xournalviewer.xml

/**
 * Stroke of either kind: one width or varying widths.
 */
abstract class XoppStrokeBase : XoppDrawable()
