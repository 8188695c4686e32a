package de.solnolix.xournalviewer

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.solnolix.xournalviewer.ui.theme.XournalViewerTheme
import de.solnolix.xournalviewer.xml.XoppXmlParser
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException
import org.xmlpull.v1.XmlPullParserException

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            XournalViewerTheme {
                // This stays null until a file is chosen or passed in, and the list is empty while
                // it is null.
                val fileChooseResult = remember { mutableStateOf<Uri?>(null) }
                val launcher =
                    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> fileChooseResult.value = uri }
                // A document passed in with the launching intent is shown without going through
                // the chooser.
                intent.data?.let { fileChooseResult.value = it }
                Scaffold(
                    topBar = { TopAppBar(title = { Text(text = stringResource(id = R.string.app_name)) }) },
                    floatingActionButton = { OpenFileButton(launcher = launcher) }
                ) { innerPadding ->
                    val context = LocalContext.current
                    Surface(modifier = Modifier.padding(innerPadding)) {
                        // This is 0 dp until the first layout reports the real width. Pages
                        // measured before that get zero size, then resize.
                        val componentWidth = remember { mutableStateOf(0.dp) }
                        val density = LocalDensity.current
                        LazyColumn(modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned { coordinates ->
                                componentWidth.value = with(density) {
                                    coordinates.size.width.toDp()
                                }
                            }) {
                            // The file is opened and parsed each time this list content is built.
                            fileChooseResult.value?.let {
                                // Only gzip and XML parse failures produce a toast. Any other
                                // exception is not handled here.
                                try {
                                    val inputStream = contentResolver.openInputStream(it)
                                    // .xopp content is read as gzip-compressed XML. Input that is
                                    // not gzip throws ZipException, which is caught below.
                                    val gZIPInputStream = GZIPInputStream(inputStream)
                                    val parsedXopp = XoppXmlParser().parse(gZIPInputStream)
                                    parsedXopp.forEach {page ->
                                        item {
                                            // Scales the page to the list width while keeping its
                                            // aspect ratio. For example, a 400 dp wide list and an
                                            // 800 × 1000 page give 0.5 dp per unit, so the page is
                                            // drawn at 400 × 500 dp.
                                            val componentScaleFactor =
                                                componentWidth.value / page.width
                                            XoppPageView(
                                                xoppPage = page,
                                                modifier = Modifier
                                                    .width(page.width * componentScaleFactor)
                                                    .height(componentScaleFactor * page.height),
                                                density
                                            )
                                        }
                                        // A divider follows every page, including the last one.
                                        item {HorizontalDivider(Modifier.height(16.dp))}
                                    }
                                } catch (e: ZipException) {
                                    Toast.makeText(
                                        context,
                                        "Error opening File. Make sure it is a valid .xopp file. (no gzip)",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } catch (e: XmlPullParserException) {
                                    Toast.makeText(
                                        context,
                                        "Error opening File. Make sure it is a valid .xopp file. (xml error)",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
