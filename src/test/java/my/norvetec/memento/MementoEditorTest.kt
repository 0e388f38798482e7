/*
 * Drives MementoEditor and its parts in Robolectric Compose tests. Each test injects touches on
 * the root or on nodes, then checks the controller's list and flags, node bounds or captured
 * pixels. Nodes are found by semantics: text fields by their set-text action, and the dim layer
 * and swatches as the other clickable nodes. Captures land in captured through onImageCaptured.
 * MementoTextField, FocusModeScreen and cropImageBitmap are also tested on their own.
 */
package my.norvetec.memento

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import my.norvetec.memento.MementoState.Text.Colors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MementoEditorTest {
    private val controller = MementoController()
    private val captured = mutableListOf<ImageBitmap>()
    /**
     * Image stickers are filtered out, so tests can index texts only.
     */
    private val texts get() = controller.state.value.filterIsInstance<MementoState.Text>()

    // collectAsStateWithLifecycle needs a Main dispatcher, which the host provides.
    @Before fun setMain() = Dispatchers.setMain(Dispatchers.Unconfined)
    /**
     * The Main dispatcher is reset after each test so that Unconfined does not carry over to other
     * test classes.
     */
    @After fun resetMain() = Dispatchers.resetMain()

    private fun ComposeUiTest.showEditor() = setContent {
        MementoEditor(controller = controller, onImageCaptured = { captured += it }) {
            Box(Modifier.fillMaxWidth().height(200.dp).background(Color.Red).testTag("background"))
        }
    }

    /**
     * Coordinates are root pixels. The assertions compare dp positions with px offsets one to one,
     * for example 50.dp against 50f.
     */
    private fun ComposeUiTest.tapAt(x: Float, y: Float) = onRoot().performTouchInput { click(Offset(x, y)) }

    // The dim layer covers the whole editor; this spot holds nothing else.
    private fun ComposeUiTest.tapDimLayer() = tapAt(900f, 50f)

    // The dim layer comes first among the clickable nodes that are not text fields, then the swatches.
    private fun ComposeUiTest.pickColor(index: Int) =
        onAllNodes(hasClickAction() and !hasSetTextAction())[index + 1].performClick()

    /**
     * The check scans every pixel for an exact match, so a dimmed or blended shade does not count.
     */
    private fun ImageBitmap.shows(color: Color) = toPixelMap().let { map ->
        (0 until width).any { x -> (0 until height).any { y -> map[x, y] == color } }
    }

    /**
     * The action appends the layout result to the list, and single fails unless exactly one is
     * added.
     */
    private fun SemanticsNodeInteraction.layout() = mutableListOf<TextLayoutResult>().also { results ->
        performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
    }.single()

    @Test
    fun backgroundIsCentredAtFullWidth() = runComposeUiTest {
        showEditor()
        val root = onRoot().getBoundsInRoot()
        onNodeWithTag("background")
            .assertLeftPositionInRootIsEqualTo(0.dp)
            .assertWidthIsEqualTo(root.right)
            .assertTopPositionInRootIsEqualTo((root.bottom - 200.dp) / 2)
    }

    @Test
    fun tapOnEmptySpaceAddsTheTypedText() = runComposeUiTest {
        showEditor()
        tapAt(600f, 100f)
        assertTrue(controller.isTextFocused().value)
        // One dim layer plus the seven palette swatches.
        onAllNodes(hasClickAction() and !hasSetTextAction()).assertCountEquals(1 + Colors.palette.size)
        // The new field appears at (50, 500), wherever the tap was.
        onNode(hasSetTextAction())
            .assertLeftPositionInRootIsEqualTo(50.dp)
            .assertTopPositionInRootIsEqualTo(500.dp)
            .performTextInput("Hi")
        // Tapping the dim layer commits the typed text with the default colours and leaves focus
        // mode. The second round types nothing, so no component is added.
        tapDimLayer()
        assertEquals(listOf(MementoState.Text(1, "Hi", Colors.default, 50f, 500f)), controller.state.value)
        assertFalse(controller.isTextFocused().value)

        tapAt(600f, 100f)
        tapDimLayer()
        assertEquals(1, controller.state.value.size)
    }

    @Test
    fun paletteRestylesTheNewTextAndTheFocusedText() = runComposeUiTest {
        controller.createText(Offset(100f, 100f), "Old", Colors.default)
        showEditor()
        tapAt(600f, 100f)
        // hasText("") picks the new empty field, not "Old".
        onNode(hasSetTextAction() and hasText("")).performTextInput("New")
        pickColor(4)
        // The highlight already shows while the text is still being typed, before it is committed.
        assertTrue(onNode(hasText("New")).captureToImage().shows(Colors.palette[4].highlight))
        tapDimLayer()
        assertEquals(Colors.palette[4], texts.single { it.text == "New" }.colors)

        // Clicking an existing text focuses it, and a swatch then restyles it in the controller at
        // once.
        onNode(hasText("Old")).performClick()
        pickColor(1)
        assertEquals(Colors.palette[1], texts.single { it.text == "Old" }.colors)
    }

    @Test
    fun tapFocusesATextAboveTheDimLayerUntilTheLayerIsTapped() = runComposeUiTest {
        // A highlight that no swatch has, so that only the text can show it undimmed.
        controller.createText(Offset(100f, 100f), "Tap", Colors(Color.White, Color.Green))
        showEditor()
        onNode(hasText("Tap")).performClick()
        assertEquals(1, controller.focusId)
        assertTrue(controller.isTextFocused().value)
        // Green can only appear if the focused text is drawn above the dim layer.
        assertTrue(onRoot().captureToImage().shows(Color.Green))

        tapDimLayer()
        assertNull(controller.focusId)
        assertFalse(controller.isTextFocused().value)
        // Releasing focus puts the text back at its original y of 100.
        assertEquals(100f, texts.single().offsetY)
    }

    @Test
    fun longPressBringsATextToTheFront() = runComposeUiTest {
        controller.createText(Offset(100f, 100f), "Back", Colors.default)
        controller.createText(Offset(100f, 300f), "Front", Colors.default)
        showEditor()
        onNode(hasText("Back")).performTouchInput { longClick() }
        // The long-pressed text moves to the end of the list.
        assertEquals(listOf("Front", "Back"), texts.map { it.text })
    }

    @Test
    fun pressRunsTheLatestOnKeyDown() = runComposeUiTest {
        var pressed = ""
        var label by mutableStateOf("first")
        setContent {
            // current is read in each composition. pressed shows "second" only if the field calls
            // the lambda from the latest composition.
            val current = label
            MementoTextField(TextFieldState("Text"), onKeyDown = { pressed = current })
        }
        label = "second"
        onNode(hasSetTextAction()).performTouchInput { click() }
        assertEquals("second", pressed)
    }

    @Test
    fun pinchPanAndRotateGoToTheLastComponent() = runComposeUiTest {
        controller.createText(Offset(100f, 100f), "First", Colors.default)
        controller.createText(Offset(100f, 300f), "Last", Colors.default)
        showEditor()
        // Two fingers 100 px apart end 200 px apart, turned a quarter clockwise and moved by (20, 30).
        onRoot().performTouchInput {
            down(0, Offset(400f, 400f))
            down(1, Offset(500f, 400f))
            // Each step turns the arm by 9 degrees, grows the half-distance by 5 and moves the
            // centre by (2, 3). After ten steps that is 90 degrees, 100 px each side (200 apart)
            // and (20, 30). The assertions check ranges around these values.
            for (step in 1..10) {
                val turn = Math.toRadians(9.0 * step)
                val half = 50f + 5f * step
                val centre = Offset(450f + 2f * step, 400f + 3f * step)
                val arm = Offset((half * Math.cos(turn)).toFloat(), (half * Math.sin(turn)).toFloat())
                updatePointerTo(0, centre - arm)
                updatePointerTo(1, centre + arm)
                move()
            }
            up(0)
            up(1)
        }
        val (first, last) = texts
        // The first text keeps all its creation values, so only the last component took the
        // gesture.
        assertEquals(MementoState.Text(1, "First", Colors.default, 100f, 100f), first)
        assertTrue(last.scale in 1.5f..2.01f)
        assertTrue(last.rotation in 45f..90.1f)
        assertTrue(last.offsetX > 100f && last.offsetY > 300f)
        // A text scales through its font: the expected size is 24 times the scale.
        assertEquals(24f * last.scale, onNode(hasText("Last")).layout().layoutInput.style.fontSize.value, 0.01f)
    }

    @Test
    fun dragMovesAComponent() = runComposeUiTest {
        controller.createText(Offset(100f, 100f), "Drag", Colors.default)
        showEditor()
        // The swipe goes from the node's centre by (100, 50), so the expected offset is (200,
        // 150).
        onNode(hasText("Drag")).performTouchInput { swipe(center, center + Offset(100f, 50f)) }
        // The touch slop is not part of the move.
        assertEquals(200f, texts.single().offsetX, 20f)
        assertEquals(150f, texts.single().offsetY, 20f)
    }

    @Test
    fun imageStickerShowsInItsBoxAtItsOffsetScaled() = runComposeUiTest {
        controller.createImage { Box(Modifier.fillMaxSize().background(Color.Blue).testTag("sticker")) }
        val id = controller.state.value.single().id
        controller.updateLayout(id, Offset(100f, 200f))
        controller.updateScale(id, 2f)
        showEditor()
        // A 150 dp box at (100, 200), doubled about its centre.
        assertEquals(Rect(25f, 125f, 325f, 425f), onNodeWithTag("sticker").getBoundsInRoot().let {
            Rect(it.left.value, it.top.value, it.right.value, it.bottom.value)
        })
    }

    @Test
    fun captureHandsOutTheBackgroundArea() = runComposeUiTest {
        controller.createText(Offset(100f, 300f), "Shot", Colors.palette[4])
        showEditor()
        // waitForIdle lets the editor see the flag, capture, and call onImageCaptured before the
        // bitmap is read.
        controller.requestCapture()
        waitForIdle()
        val bitmap = captured.last()
        val background = onNodeWithTag("background").getBoundsInRoot()
        // The bitmap takes the background's bounds: the root's width by the content's 200 height.
        assertEquals(background.right.value.toInt() to 200, bitmap.width to bitmap.height)
        // Pixel (2, 2) is red, so the crop starts at the background's top-left corner.
        assertEquals(Color.Red, bitmap.toPixelMap()[2, 2])
        assertTrue(bitmap.shows(Colors.palette[4].highlight))
        // The flag is back to false after the capture.
        assertFalse(controller.isCaptureRequested().value)
    }

    @Test
    fun focusModeScreenTapCallsOnTouchOutSide() = runComposeUiTest {
        var touches = 0
        setContent { FocusModeScreen(onTouchOutSide = { touches++ }) }
        onRoot().performClick()
        assertEquals(1, touches)
    }

    @Test
    fun textFieldKeepsALongLineOnOneLine() = runComposeUiTest {
        setContent { Box(Modifier.width(100.dp)) { MementoTextField(TextFieldState("a long line that would wrap at 100 dp")) } }
        assertEquals(1, onNode(hasSetTextAction()).layout().lineCount)
    }

    @Test
    fun cropTruncatesTheEdges() {
        val source = ImageBitmap(200, 100)
        val mark = Paint().apply { color = Color.Green }
        Canvas(source).drawRect(Rect(10f, 20f, 11f, 21f), mark)
        Canvas(source).drawRect(Rect(108f, 69f, 109f, 70f), mark)
        // The rect is 99.3 by 50. The cut left edge goes down to 10, so the mark at (10, 20) lands
        // at (0, 0), and the width truncates to 99. The mark at (108, 69) then sits at (98, 49),
        // the last pixel.
        val cropped = cropImageBitmap(source, Rect(10.7f, 20f, 110f, 70f), 1f)
        assertEquals(99 to 50, cropped.width to cropped.height)
        assertEquals(Color.Green, cropped.toPixelMap()[0, 0])
        assertEquals(Color.Green, cropped.toPixelMap()[98, 49])
    }
}
