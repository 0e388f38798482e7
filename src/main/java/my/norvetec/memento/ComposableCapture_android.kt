/*
 * Android crop step: cuts a sub-rectangle out of the captured bitmap using pixel coordinates.
 */
package my.norvetec.memento

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun cropImageBitmap(source: ImageBitmap, cropRect: Rect, density: Float): ImageBitmap {
    // Edges are truncated toward zero, so Rect(10.7, 20, 110, 70) starts at x 10 with width 99 and
    // height 50.
    val cropped = Bitmap.createBitmap(
        source.asAndroidBitmap(),
        cropRect.left.toInt(),
        cropRect.top.toInt(),
        (cropRect.right - cropRect.left).toInt(),
        (cropRect.bottom - cropRect.top).toInt()
    )
    return cropped.asImageBitmap()
}
