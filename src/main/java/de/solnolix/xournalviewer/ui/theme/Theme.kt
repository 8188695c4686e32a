/*
 * Wraps the app's content in Material 3's default theme, unchanged.
 */
package de.solnolix.xournalviewer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun XournalViewerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
