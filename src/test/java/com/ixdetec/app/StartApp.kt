/*
 * Launches MainActivity under Robolectric on a 411 by 891 dp screen with native graphics, after
 * optionally saving a server URL into the app's settings. It then lets the main looper run so the
 * Compose UI can settle. Next it walks the semantics tree to print every text and draws the window
 * into a PNG. The URL is saved before launch, so it is in place when the activity starts.
 */
package com.ixdetec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixdetec.app.data.Prefs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start here, MainActivity in Robolectric (README). The server URL given as
 * -Dserver goes into the app's own server setting; the texts of the screen shown are printed and
 * a screenshot is written to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * An empty rule starts no activity itself; it finds the compose content of the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // With no -Dserver property, getProperty gives null and the saved server setting is left
        // unchanged.
        System.getProperty("server")?.let { url ->
            runBlocking { Prefs(ApplicationProvider.getApplicationContext()).saveBaseUrl(url) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            // Each node's own Text values come first, then its children's, depth first; on the
            // unmerged tree every text stays on the node that set it.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
            println("Screen texts:\n" + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n") { "  $it" })
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                // If the decor view was never laid out, its width or height is 0 and createBitmap
                // throws.
                val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bitmap))
                // The path is relative to the working directory; mkdirs creates target/screenshots
                // when it is missing.
                val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
