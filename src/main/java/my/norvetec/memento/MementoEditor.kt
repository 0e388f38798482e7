/*
 * Builds a layered photo editor: a background image, draggable text and image stickers from the
 * controller's state list, a temporary text field for adding text, and a dimmed focus layer with a
 * color palette. Taps on empty space open the new-text field and focus mode, and touching the dim
 * layer commits or releases the edit. Pinch, pan and rotate gestures on the root go to the last
 * component in the list. Capture is driven by a controller flag: the root box captures the
 * measured background rectangle, hands the bitmap out, then tells the controller to clear the
 * flag.
 */
package my.norvetec.memento

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Fixed spot where the new-text field appears; the dp values are read as plain floats (50 and 500)
 * and truncated to integer offsets, so the field sits at x 50, y 500 in the root box's
 * coordinates.
 */
val focusOffset = Offset(
    x = 50.dp.value,
    y = 500.dp.value
)

/**
 * Ultimate Memento Editor Entry Point
 * @param controller: Logic controller
 * @param onImageCaptured: Callback when user finishes editing and captures the final Memento image
 * @param mainContent: The background content (e.g., a Story image or a Photo)
 */
@Composable
fun MementoEditor(
    modifier: Modifier = Modifier,
    controller: MementoController = rememberMementoController(),
    onImageCaptured: (ImageBitmap) -> Unit = {},
    mainContent: @Composable BoxScope.() -> Unit = {}
) {
    // These three collections drive all recomposition: the component list, whether focus mode is
    // on, and whether a capture is pending.
    val components by controller.state.collectAsStateWithLifecycle()
    val isTextFocused by controller.isTextFocused().collectAsStateWithLifecycle()
    val isCaptureRequested by controller.isCaptureRequested().collectAsStateWithLifecycle()

    // Saved across configuration changes, so an open new-text field reappears and
    // LaunchedEffect(requestText) asks for focus again; the chosen colors below are only
    // remembered, not saved.
    var requestText by rememberSaveable { mutableStateOf(false) }
    var textColors by remember { mutableStateOf(MementoState.Text.Colors.default) }
    val newTextState = rememberTextFieldState(initialText = "", initialSelection = TextRange(12321321))
    val newTextFocusRequester = remember { FocusRequester() }
    // Recomputed on each recomposition, so a palette pick immediately restyles the new-text field.
    val newTextColorScheme = getMementoColorScheme(textColors)
    // Written by onGloballyPositioned on the new-text field and read only when that text is
    // committed as a component.
    var newTextOffset by remember { mutableStateOf(Offset.Zero) }

    // State to track the actual rectangle of the mainContent for cropping
    var imageRect by remember { mutableStateOf<Rect?>(null) }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Runs once for this state object; if it is empty, placing the cursor at the end replaces the
    // initial selection with a cursor at position 0.
    LaunchedEffect(newTextState) {
        if (newTextState.text.isEmpty()) newTextState.setTextAndPlaceCursorAtEnd("")
    }

    // LaunchedEffect runs after composition, so by the time requestFocus is called the field
    // holding newTextFocusRequester is already in the tree.
    LaunchedEffect(requestText) {
        if (requestText) newTextFocusRequester.requestFocus()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            // The Capture Trigger: Reacts to the boolean and fires when done
            .capture(isCaptureRequested, imageRect) { bitmap ->
                onImageCaptured(bitmap)
                controller.finishCapture() // Reset the request flag to false
            }
            .pointerInput(Unit) {
                // The keys are Unit, yet components is a State-backed delegate, so each gesture
                // event reads the current list rather than the one present when the handler
                // started.
                detectTransformGestures { centroid, pan, zoom, rotation ->
                    val last = components.lastOrNull() ?: return@detectTransformGestures
                    controller.updateRotation(last.id, rotation)
                    controller.updateLayout(last.id, pan)
                    controller.updateScale(last.id, zoom)
                }
            }
            .pointerInput(Unit) {
                // Any tap on the root that no child consumes opens the new-text field and switches
                // the controller into focus mode.
                detectTapGestures(onTap = {
                    requestText = true
                    controller.requestFocusMode(true)
                })
            },
        contentAlignment = Alignment.TopStart
    ) {

        // zIndex 1000 keeps this field above the dim focus layer (999), which is shown because
        // focus mode was requested together with this field.
        if (requestText)
            // Temporary text field that appears when user taps to add new text
            MementoTextField(
                state = newTextState,
                modifier = Modifier
                    .offset { IntOffset(focusOffset.x.toInt(), focusOffset.y.toInt()) }
                    .onGloballyPositioned { newTextOffset = it.positionInParent() }
                    .zIndex(1000f)
                    .focusRequester(newTextFocusRequester),
                textStyle = TextStyle.Default.copy(
                    color = newTextColorScheme.primary,
                    fontSize = 24.sp,
                    background = newTextColorScheme.primaryContainer
                )
            )

        // Use a Box to wrap mainContent so we can measure its exact rectangle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .onGloballyPositioned { coordinates ->
                    imageRect = coordinates.boundsInParent()
                }
        ) {
            mainContent()
        }

        // Darkened Focus Mode Layer
        if (isTextFocused) {
            // The dim layer at 999 sits over the background and any unfocused component (zIndex
            // 0), so taps on those reach onTouchOutSide instead.
            FocusModeScreen(
                modifier = Modifier.zIndex(999f),
                onTouchOutSide = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    if (requestText) {
                        // Clearing requestText first removes the temporary field; focus mode is
                        // then turned off in the controller.
                        requestText = false
                        controller.requestFocusMode(false)
                        if (newTextState.text.isNotEmpty())
                            // Empty input creates nothing; otherwise the text becomes a component
                            // at the field's measured position with the colors picked at that
                            // moment.
                            controller.createText(newTextOffset, newTextState.text.toString(), textColors)
                        newTextFocusRequester.freeFocus()
                        // Emptying the field means the next tap starts from a blank field, since
                        // the same state object is reused.
                        newTextState.clearText()
                    } else controller.releaseFocus()
                },
            )

            // Colors strip (when text is focused)
            MementoRainbowPalette(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(1001f)
                    .imePadding(),
                onColorSelected = { colors ->
                    controller.focusId?.let{ controller.updateText(it, colors) }
                    textColors = colors
                }
            )
        }


        // Memento components, keyed by id
        components.forEach { state ->
            key(state.id) {
                when (state) {
                    is MementoState.Text -> {
                        // Only the component matching controller.focusId is raised to 1000 while
                        // focus mode is on; all others stay at 0 under the dim layer.
                        val isTextFieldFocused = isTextFocused && controller.focusId == state.id
                        MementoTextField(
                            state = state,
                            modifier = Modifier
                                .zIndex(if (isTextFieldFocused) 1000f else 0f)
                                .mementoGesture(state, controller),
                            onFocused = {
                                val offset = Offset(state.offsetX, state.offsetY - 16.dp.value)
                                controller.executeTextFocus(state.id, offset, state.rotation, state.scale)
                            },
                            onKeyDown = { controller.bringToFront(state.id) }
                        )
                    }
                    is MementoState.Image -> {
                        // Image stickers get a fixed 150 dp box; scale comes after mementoGesture
                        // in the modifier chain, so the sticker content is drawn at state.scale.
                        Box(
                            modifier = Modifier
                                .size(150.dp)
                                .mementoGesture(state, controller)
                                .scale(state.scale),
                            contentAlignment = Alignment.TopStart
                        ) {
                            state.content()
                        }
                    }
                }
            }
        }

        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .zIndex(998f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

        }
    }
}

@Composable
fun FocusModeScreen(
    modifier: Modifier = Modifier,
    onTouchOutSide: () -> Unit = {}
) {
    // A full-screen overlay at 30 % black. Being clickable, it consumes taps so they don't reach
    // the components below it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = null,
                indication = null, // This removes the pressed animation
                enabled = true
            ) {
                // Runs on every tap of the overlay, with no ripple since indication is null.
                onTouchOutSide()
            }
    )
}
