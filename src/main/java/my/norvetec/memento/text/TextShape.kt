/*
 * A shape that follows laid-out text: one rectangle per line, from the line's left to its right and
 * from its top to its bottom, so a background drawn through it sits behind the text only.
 */
package my.norvetec.memento.text

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class TextShape(private val layoutResult: TextLayoutResult) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()
        for (line in 0 until layoutResult.lineCount) {
            path.addRect(
                Rect(
                    left = layoutResult.getLineLeft(line),
                    top = layoutResult.getLineTop(line),
                    right = layoutResult.getLineRight(line),
                    bottom = layoutResult.getLineBottom(line)
                )
            )
        }
        return Outline.Generic(path)
    }
}
