/*
 * The colour strip of focus mode: one round swatch per palette entry, filled with its highlight
 * colour; a click hands that entry on.
 */
package my.norvetec.memento

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MementoRainbowPalette(
    modifier: Modifier = Modifier,
    onColorSelected: (MementoState.Text.Colors) -> Unit
) {
    Row(
        modifier = modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        MementoState.Text.Colors.palette.forEach { colors ->
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(colors.highlight, CircleShape)
                    .clickable { onColorSelected(colors) }
            )
        }
    }
}
