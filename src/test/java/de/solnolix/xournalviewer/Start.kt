/*
 * Launches the app once and records what it shows: an optional VIEW intent, a settle, a PNG of the
 * whole window, and the latest toast printed to stdout. It makes no assertions; its output is the
 * file and the printed lines.
 */
package de.solnolix.xournalviewer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start of the app, not a test: Robolectric plays Android and launches MainActivity, with the
 * document named by -Dxopp as the VIEW intent's data. The screen goes to target/screen.png and any
 * toast is printed. Run it with: mvn -q test -Dtest=Start [-Dxopp=notebook.xopp]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Without the property the intent is null and the start screen is drawn; absoluteFile
        // resolves a relative path against the working directory.
        val intent = System.getProperty("xopp")?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it).absoluteFile)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        // The target directory must already exist, or FileOutputStream throws.
        FileOutputStream("target/screen.png").use {
            // PNG is lossless, so the quality value of 100 is ignored.
            activity.window.decorView.snapshot().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Prints nothing when no toast was shown.
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        println("Screen written to target/screen.png")
    }
}
