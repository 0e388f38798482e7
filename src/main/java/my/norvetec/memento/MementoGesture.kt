/*
 * Places a component at its offset with its rotation, and moves it by dragging. Scaling is left to
 * the component: a text scales its font, a sticker is scaled after this modifier.
 */
package my.norvetec.memento

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

fun Modifier.mementoGesture(state: MementoState, controller: MementoController): Modifier = this
    .offset { IntOffset(state.offsetX.roundToInt(), state.offsetY.roundToInt()) }
    // The drag is read before the rotation, so its deltas are in the root box's directions.
    .pointerInput(state.id, controller) {
        detectDragGestures { change, dragAmount ->
            change.consume()
            controller.updateLayout(state.id, dragAmount)
        }
    }
    .rotate(state.rotation)
