/*
 * The components of a memento: text and image stickers, each placed at an offset in the root box
 * (px) with a rotation in degrees and a scale.
 */
package my.norvetec.memento

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

sealed class MementoState {
    abstract val id: Int
    abstract val offsetX: Float
    abstract val offsetY: Float
    abstract val rotation: Float
    abstract val scale: Float

    data class Text(
        override val id: Int,
        val text: String,
        val colors: Colors,
        override val offsetX: Float,
        override val offsetY: Float,
        override val rotation: Float = 0f,
        override val scale: Float = 1f
    ) : MementoState() {

        /** One palette entry: the text colour and the highlight drawn behind the text. */
        data class Colors(val text: Color, val highlight: Color) {
            companion object {
                val default = Colors(text = Color.White, highlight = Color.Black)

                /** The rainbow entries that MementoRainbowPalette offers. */
                val palette = listOf(
                    Colors(text = Color.White, highlight = Color(0xFFE53935)),
                    Colors(text = Color.Black, highlight = Color(0xFFFB8C00)),
                    Colors(text = Color.Black, highlight = Color(0xFFFDD835)),
                    Colors(text = Color.White, highlight = Color(0xFF43A047)),
                    Colors(text = Color.White, highlight = Color(0xFF1E88E5)),
                    Colors(text = Color.White, highlight = Color(0xFF3949AB)),
                    Colors(text = Color.White, highlight = Color(0xFF8E24AA))
                )
            }
        }
    }

    data class Image(
        override val id: Int,
        override val offsetX: Float,
        override val offsetY: Float,
        override val rotation: Float = 0f,
        override val scale: Float = 1f,
        val content: @Composable () -> Unit
    ) : MementoState()
}
