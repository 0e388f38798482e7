/*
 * Shows an editable, centered memento text field that never wraps and whose highlight follows the
 * laid-out text. The first overload turns a MementoState.Text into a style with a scaled font size
 * and scheme colors, seeds a TextFieldState and hands off to the second overload. That overload
 * keeps the latest text layout in state, derives a TextShape from it and draws the highlight
 * through that shape. Presses and focus gains are passed on through the callbacks.
 */
package my.norvetec.memento

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import my.norvetec.memento.text.TextShape

@Composable
fun MementoTextField(
    state: MementoState.Text,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    onFocused: () -> Unit = {},
    onKeyDown: () -> Unit = {},
) {
    // The scale multiplies the 24 sp base, so a scale of 1.5 gives 36 sp.
    val scaledFontSize = baseFontSize.value * state.scale

    val colorScheme = getMementoColorScheme(state.colors)
    val textStyle = textStyle.copy(
        color = colorScheme.primary,
        fontSize = scaledFontSize.sp,
        background = colorScheme.primaryContainer
    )

    // state.text only seeds the field, and later edits live in textState.
    val textState = rememberTextFieldState(state.text)

    MementoTextField(textState, modifier, textStyle, onFocused, onKeyDown)
}

@Composable
fun MementoTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    onFocused: () -> Unit = {},
    onKeyDown: () -> Unit = {},
) {
    // Falls back to 24 sp when the style leaves the size unspecified, so the line height below is
    // always defined: 36 sp gives 46.8 sp.
    val mainFontSize = if (textStyle.fontSize.isSpecified) textStyle.fontSize else baseFontSize

    val interactionSource = remember { MutableInteractionSource() }

    // Null until the first layout pass, so no highlight is drawn before then. onTextLayout runs
    // inside measure, where reading the layout measures the intrinsic width again without end, so
    // the getter is kept and only the highlight's outline reads it, each time it is drawn.
    var textLayoutResult: (() -> TextLayoutResult?)? by remember { mutableStateOf(null) }
    val density = LocalDensity.current
    val textShape by remember {
        // Builds the shape once the getter is stored; its outline is a TextShape of the layout.
        derivedStateOf {
            textLayoutResult?.let { layout ->
                GenericShape { size, direction ->
                    layout()?.let { addOutline(TextShape(it).createOutline(size, direction, density)) }
                }
            }
        }
    }

    val currentOnKeyDown by rememberUpdatedState(onKeyDown)
    LaunchedEffect(interactionSource) {
        // Every press, not only a focus gain, fires onKeyDown.
        interactionSource.interactions.collect { if (it is PressInteraction.Press) currentOnKeyDown() }
    }

    Box(modifier = modifier) {

        // The style's background is reset to the default so that the highlight comes only from the
        // TextShape modifier and is not also drawn per span.
        BasicTextField(
            state = state,
            modifier = Modifier
                .then(textShape?.let { Modifier.background(textStyle.background, it) } ?: Modifier)
                .preventAutoWrap()
                .width(IntrinsicSize.Min)
                .defaultMinSize(minWidth = 10.dp)
                .onFocusChanged { if (it.isFocused) onFocused() }
            ,
            textStyle = textStyle.copy(
                fontSize = mainFontSize,
                background = TextStyle.Default.background,
                textAlign = TextAlign.Center,
                lineHeight = mainFontSize * 1.3f,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None
                )
            ),
            onTextLayout = { if (textLayoutResult == null) textLayoutResult = it },
            interactionSource = interactionSource,
            cursorBrush = SolidColor(textStyle.color),
        )
    }
}

val baseFontSize = 24.sp

fun Modifier.preventAutoWrap(): Modifier = layout { measurable, constraints ->
    // Measure with an unbounded max width so the text is never wrapped
    val infiniteWidthConstraints = constraints.copy(
        maxWidth = Int.MAX_VALUE
    )
    val placeable = measurable.measure(infiniteWidthConstraints)
    // Reports the unconstrained width, so the field may extend past the parent's maximum width.
    layout(placeable.width, placeable.height) {
        placeable.placeRelative(0, 0)
    }
}
