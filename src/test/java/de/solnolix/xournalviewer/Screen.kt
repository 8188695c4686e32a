/*
 * Test helpers for Compose under Robolectric. settle pumps pending state and the main looper, and
 * snapshot and pixels turn a view's drawing into an array of ARGB ints. gzip builds compressed
 * documents in memory.
 */
package de.solnolix.xournalviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.GZIPOutputStream
import org.robolectric.Shadows.shadowOf

// Helpers shared by the start and the tests.

/**
 * Lets Compose settle on the main looper. Compose sends state changes made outside composition
 * from a loop that it starts once a process, and Robolectric clears the looper between tests, so
 * they are sent here.
 */
fun settle() = repeat(5) {
    // Hands pending snapshot changes to Compose so that recomposition is scheduled.
    Snapshot.sendApplyNotifications()
    // Runs due tasks and advances the looper clock by 10 ms, so delayed tasks up to then run; five
    // rounds cover about 50 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
}

/** What the view shows, drawn into a bitmap. */
fun View.snapshot(): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

/**
 * Row-major with the width as stride: pixel (x, y) sits at index y * width + x.
 */
fun Bitmap.pixels(): IntArray = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

/**
 * use closes the gzip stream before the bytes are taken, which writes its trailer; the text is
 * encoded as UTF-8.
 */
fun gzip(text: String): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
