/*
 * Drives MainActivity under Robolectric and checks it two ways: the pixels of the window drawn
 * into a bitmap, and the Compose semantics tree found under the decor view. Documents are
 * gzip-compressed XML written to temporary files. They are handed in as file URIs, either through
 * a VIEW intent at launch or as the document picker's result. Every launch or result is followed
 * by settle, so Compose has recomposed and drawn before anything is read.
 */
package de.solnolix.xournalviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which every colour check here
 * depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    // One red page; nothing else on the screen is pure white or pure red.
    private val notebook = gzip(
        """<?xml version="1.0"?><xournal><page width="100" height="100"><layer>
        <stroke tool="pen" color="#ff0000ff" width="10" capStyle="round">10 50 90 50</stroke>
        </layer></page></xournal>"""
    )

    private fun file(bytes: ByteArray): Uri = Uri.fromFile(folder.newFile().apply { writeBytes(bytes) })

    private fun launch(document: ByteArray? = null): MainActivity {
        // Without a document the intent is null, so the activity starts as if opened from the
        // launcher.
        val intent = document?.let { Intent(Intent.ACTION_VIEW, file(it)) }
        // setup runs create, start and resume and makes the activity visible; settle then lets the
        // first composition draw.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /**
     * The match is exact, so anti-aliased edges never count; only a solid area passes, such as the
     * stroke's 10-point-wide core or the page background.
     */
    private fun Activity.shows(color: Int) = color in window.decorView.snapshot().pixels()

    /**
     * Depth-first search for the first view that is a Compose root; null if there is none under
     * this view.
     */
    private fun View.root(): RootForTest? =
        this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.root() }

    /**
     * Flattens the tree in pre-order: the node first, then each child's whole subtree.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * Throws if the window holds no Compose root.
     */
    private fun Activity.nodes() = window.decorView.root()!!.semanticsOwner.rootSemanticsNode.all()

    /**
     * single throws unless exactly one node carries that description, so a missing or doubled
     * button fails the test.
     */
    private fun Activity.openFileButton() =
        nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Open File") }

    @Test
    fun startShowsTitleButtonAndEmptyList() {
        val activity = launch()
        // A node's Text is a list of strings, joined here so the title compares as one string.
        val texts = activity.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        assertTrue(activity.getString(R.string.app_name) in texts)
        assertTrue(SemanticsActions.OnClick in activity.openFileButton().config)
        // No pure white pixel means no page is drawn on the start screen.
        assertFalse(activity.shows(Color.WHITE))
    }

    @Test
    fun openButtonPicksADocumentAndDrawsIt() {
        val activity = launch()
        // Runs the button's click handler directly, as a tap would.
        activity.openFileButton().config[SemanticsActions.OnClick].action!!()
        // Robolectric records the intent started for a result instead of opening a picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("application/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertFalse(activity.shows(Color.RED))

        // Feeds back a picker result whose data is the notebook's URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file(notebook)))
        // The result changes state outside composition; settle sends that change and lets the page
        // draw.
        settle()
        assertTrue(activity.shows(Color.RED))
        // The white comes from the page itself.
        assertTrue(activity.shows(Color.WHITE))
    }

    @Test
    fun viewIntentDrawsTheDocumentHandedIn() {
        val activity = launch(notebook)
        assertTrue(activity.shows(Color.RED))
        // A successful open shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast())

        // The content URI is never read; only its scheme and MIME type take part in matching the
        // manifest's intent filters.
        val handedIn = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/a.xopp"), "application/x-xopp")
        val handlers = activity.packageManager.queryIntentActivities(handedIn, 0)
        // MainActivity must be the only activity that handles such a document.
        assertEquals(listOf(MainActivity::class.java.name), handlers.map { it.activityInfo.name })
    }

    @Test
    fun badFilesShowAToastAndTheAppStays() {
        // The first input fails before decompression; the second decompresses, but its XML ends
        // mid-tag. The suffix names which stage failed.
        for ((document, reason) in listOf("not gzip".toByteArray() to "(no gzip)", gzip("<xournal><page") to "(xml error)")) {
            val activity = launch(document)
            assertEquals(
                "Error opening File. Make sure it is a valid .xopp file. $reason",
                ShadowToast.getTextOfLatestToast()
            )
            // The error shows as a toast without finishing or destroying the activity.
            assertFalse(activity.isFinishing || activity.isDestroyed)
        }
    }
}
