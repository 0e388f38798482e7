/*
 * The example: MementoEditor hosted in a desktop window, doing the host app's part only. Robolectric's
 * runner starts it, since the capture crops through android.graphics.Bitmap; `mvn -Pexample test`
 * runs it, and closing the window ends it.
 */
package my.norvetec.memento

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The test runs inside Robolectric's environment, so the Android Bitmap calls on the capture path
 * run on the desktop JVM next to the Compose desktop window.
 */
@RunWith(RobolectricTestRunner::class)
class MementoExample {
    @Test
    fun run() {
        // Robolectric's runner sets it to true; the window needs a display.
        System.setProperty("java.awt.headless", "false")
        // runBlocking holds the JUnit thread until awaitApplication returns, and that happens only
        // after exitApplication. The test has no assertions: it ends when the window closes.
        runBlocking {
            awaitApplication {
                // The LaunchedEffect, the editor and the Capture button all use this one
                // controller value, so a click on the button reaches the editor that shows the
                // sticker.
                val controller = rememberMementoController()
                // The effect is keyed on the controller, so it runs once for that controller and
                // adds one image sticker. createImage places it at (0, 0) with scale 1. nextId on
                // the empty list gives 0 + 1, so the sticker's id is 1.
                LaunchedEffect(controller) {
                    // The sticker fills whatever box the editor gives it. CircleShape only shapes
                    // the background that is drawn, not the box.
                    controller.createImage { Box(Modifier.fillMaxSize().background(Color(0xFFFFB300), CircleShape)) }
                }
                Window(
                    onCloseRequest = ::exitApplication,
                    title = "Memento example",
                    state = rememberWindowState(width = 400.dp, height = 800.dp)
                ) {
                    Box(Modifier.fillMaxSize()) {
                        // Each captured bitmap is converted to an AWT image and written as a PNG
                        // to target/memento-capture.png. The path is resolved against the working
                        // directory, and a later capture overwrites the earlier file.
                        MementoEditor(
                            controller = controller,
                            onImageCaptured = { bitmap ->
                                val file = File("target/memento-capture.png").absoluteFile
                                ImageIO.write(bitmap.toAwtImage(), "png", file)
                                println("Captured: $file")
                            }
                        ) {
                            // This block is the editor's background content: full width and 500 dp
                            // tall. The editor test shows that the captured bitmap takes this
                            // content's bounds.
                            Box(Modifier.fillMaxWidth().height(500.dp).background(Color(0xFF00897B)))
                        }
                        // The clickable sits after the outer padding and background but before the
                        // inner padding. The clickable area is therefore the coloured area, 16 by
                        // 10 dp larger than the text, and the outer 12 dp margin does not react. A
                        // click only raises the capture flag.
                        BasicText(
                            text = "Capture",
                            style = TextStyle(color = Color.White),
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(12.dp)
                                .background(Color(0xFF3949AB))
                                .clickable { controller.requestCapture() }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}
