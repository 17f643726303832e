/*
 * Launches MainActivity under Robolectric on a 360x740 dp screen with native graphics and records
 * what its first screen shows. After the UI is idle, the semantics tree is walked depth first from
 * every root to collect texts and content descriptions. Then, on the main thread, the window's
 * decor view is drawn into a bitmap. The companion starts one StandIns before any test and stops
 * it after all of them, so the servers are running before the rule creates the activity.
 */
package com.obbetra.hisnkids

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README "Start the app"; not part of `mvn test`): HisnApp and MainActivity
 * under Robolectric with the stand-in servers, the first screen's text written to
 * target/screen.txt and its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class RunApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets composition and pending main-thread work settle, so the tree read below belongs to
        // a laid-out frame.
        compose.waitForIdle()
        // Depth first: a node's own Text entries (a list) and ContentDescription entries come
        // before its children's. listOfNotNull drops whichever property is absent, and flatten
        // merges both lists.
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.ContentDescription))
                .flatten().map { it.toString() } + node.children.flatMap(::texts)
        // The unmerged tree keeps each text on the node that set it, so nothing is counted twice
        // through a merged parent. All roots are read, not only the activity's.
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        // The postfix gives a trailing newline. A screen with no text writes a file holding just
        // "\n".
        File("target/screen.txt").writeText(roots.flatMap(::texts).joinToString("\n", postfix = "\n"))
        compose.runOnIdle {
            val view = compose.activity.window.decorView
            // The bitmap takes the decor view's laid-out size. createBitmap throws if either side
            // is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument 100 has no effect.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
