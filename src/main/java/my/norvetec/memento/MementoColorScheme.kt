/*
 * The colours that style a memento text: primary for the text, primaryContainer for its highlight.
 */
package my.norvetec.memento

import androidx.compose.ui.graphics.Color

data class MementoColorScheme(val primary: Color, val primaryContainer: Color)

fun getMementoColorScheme(colors: MementoState.Text.Colors) = MementoColorScheme(
    primary = colors.text,
    primaryContainer = colors.highlight
)
