package de.solnolix.xournalviewer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

private val lambda1: @Composable () -> Unit = { }

/**
 * LazyItemScope receiver lets this serve directly as lazy list item content.
 */
private val lambda2: @Composable LazyItemScope.() -> Unit = { Divider() }

/**
 * The string is the icon's accessibility content description.
 */
private val lambda3: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_open_file), "Floating action button.")
}
