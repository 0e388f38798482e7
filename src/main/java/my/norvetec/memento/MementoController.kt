/*
 * Holds the editor's component list (its order is the drawing order, and the last one takes the
 * root's pinch, pan and rotate), focus mode, the focused text and the capture flag.
 */
package my.norvetec.memento

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each change builds a new list and assigns it to the MutableStateFlow, so collectors of state see
 * every change as a new value. Nothing mutates a list in place.
 */
class MementoController {
    private val components = MutableStateFlow<List<MementoState>>(emptyList())
    val state: StateFlow<List<MementoState>> = components.asStateFlow()

    /**
     * textFocused and focusId are separate. requestFocusMode can switch focus mode on while
     * focusId stays null, while executeTextFocus and releaseFocus set both together.
     */
    private val textFocused = MutableStateFlow(false)
    private val captureRequested = MutableStateFlow(false)

    /** The id of the focused text, or null. */
    var focusId: Int? by mutableStateOf(null)
        private set

    // The focused text as it stood before executeTextFocus moved it.
    private var beforeFocus: MementoState? = null

    fun isTextFocused(): StateFlow<Boolean> = textFocused

    fun isCaptureRequested(): StateFlow<Boolean> = captureRequested

    fun requestFocusMode(enabled: Boolean) {
        textFocused.value = enabled
    }

    /**
     * requestCapture only raises the flag. Whoever performs the capture must call finishCapture.
     * Until then a second request assigns an equal value, and the StateFlow does not emit it
     * again.
     */
    fun requestCapture() {
        captureRequested.value = true
    }

    fun finishCapture() {
        captureRequested.value = false
    }

    /**
     * The new text goes to the end of the list. It is therefore drawn on top and becomes the last
     * component, the one that takes the root's gestures.
     */
    fun createText(offset: Offset, text: String, colors: MementoState.Text.Colors) {
        components.value += MementoState.Text(nextId(), text, colors, offset.x, offset.y)
    }

    fun createImage(content: @Composable () -> Unit) {
        components.value += MementoState.Image(nextId(), 0f, 0f, content = content)
    }

    /**
     * Only a Text is restyled. An Image with that id is returned unchanged, and an unknown id
     * leaves every element as it was.
     */
    fun updateText(id: Int, colors: MementoState.Text.Colors) = update(id) {
        if (it is MementoState.Text) it.copy(colors = colors) else it
    }

    /**
     * Pan deltas add to the offset, rotation deltas add to the rotation, and zoom factors multiply
     * the scale. For example, (10, 20) + (5, -5) + (1, 2) gives (16, 17); 30 + 15 gives 45
     * degrees; 1 × 2 × 1.5 gives 3.
     */
    fun updateLayout(id: Int, pan: Offset) = update(id) {
        it.placed(it.offsetX + pan.x, it.offsetY + pan.y, it.rotation, it.scale)
    }

    fun updateRotation(id: Int, degrees: Float) = update(id) {
        it.placed(it.offsetX, it.offsetY, it.rotation + degrees, it.scale)
    }

    fun updateScale(id: Int, zoom: Float) = update(id) {
        it.placed(it.offsetX, it.offsetY, it.rotation, it.scale * zoom)
    }

    /**
     * partition keeps the other components in their relative order and appends the matching one.
     * An unknown id leaves the order unchanged.
     */
    fun bringToFront(id: Int) {
        val (moved, rest) = components.value.partition { it.id == id }
        components.value = rest + moved
    }

    /**
     * The snapshot is taken only when focus moves to a different id. Repeated calls for the same
     * text keep its first placement. Before the switch, putBack restores the text that was focused
     * before. So focusing 1 and then 2 puts 1 back where it was.
     */
    fun executeTextFocus(id: Int, offset: Offset, rotation: Float, scale: Float) {
        if (focusId != id) {
            putBack()
            beforeFocus = components.value.find { it.id == id }
        }
        focusId = id
        textFocused.value = true
        update(id) { it.placed(offset.x, offset.y, rotation, scale) }
    }

    fun releaseFocus() {
        putBack()
        focusId = null
        textFocused.value = false
    }

    /**
     * Only offset, rotation and scale are restored. A colour chosen during focus stays.
     */
    private fun putBack() {
        beforeFocus?.let { before ->
            update(before.id) { it.placed(before.offsetX, before.offsetY, before.rotation, before.scale) }
        }
        beforeFocus = null
    }

    /**
     * The id is the highest id plus one, not the list size, so reordering cannot repeat an id. An
     * empty list gives 1, and ids [2, 1] give 3.
     */
    private fun nextId(): Int = (components.value.maxOfOrNull { it.id } ?: 0) + 1

    private fun update(id: Int, change: (MementoState) -> MementoState) {
        components.value = components.value.map { if (it.id == id) change(it) else it }
    }

    private fun MementoState.placed(offsetX: Float, offsetY: Float, rotation: Float, scale: Float) = when (this) {
        is MementoState.Text -> copy(offsetX = offsetX, offsetY = offsetY, rotation = rotation, scale = scale)
        is MementoState.Image -> copy(offsetX = offsetX, offsetY = offsetY, rotation = rotation, scale = scale)
    }

    companion object {
        /** Saves the text components as plain values; image stickers hold a composable and are not saved. */
        val saver: Saver<MementoController, Any> = listSaver(
            save = { controller ->
                controller.state.value.filterIsInstance<MementoState.Text>().map {
                    // Saved layout: index 0 is the id, 1 the text, 2 to 5 offsetX, offsetY,
                    // rotation and scale, and 6 and 7 the text and highlight colours as ARGB ints.
                    // restore reads the same indices.
                    listOf(it.id, it.text, it.offsetX, it.offsetY, it.rotation, it.scale, it.colors.text.toArgb(), it.colors.highlight.toArgb())
                }
            },
            restore = { saved ->
                MementoController().apply {
                    // Only texts come back. Focus, beforeFocus and both flags start at their
                    // defaults, and the casts expect Int, String and Float values as saved.
                    components.value = saved.map {
                        MementoState.Text(
                            id = it[0] as Int,
                            text = it[1] as String,
                            colors = MementoState.Text.Colors(Color(it[6] as Int), Color(it[7] as Int)),
                            offsetX = it[2] as Float,
                            offsetY = it[3] as Float,
                            rotation = it[4] as Float,
                            scale = it[5] as Float
                        )
                    }
                }
            }
        )
    }
}
