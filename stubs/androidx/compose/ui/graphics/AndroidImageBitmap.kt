/*
 * Stand-in for the two Compose-for-Android conversions between ImageBitmap and
 * android.graphics.Bitmap, which Compose Multiplatform for desktop does not have. Both copy the
 * real pixels (unpremultiplied ARGB) from one bitmap into a new one of the other kind.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun ImageBitmap.asAndroidBitmap(): Bitmap {
    val pixels = IntArray(width * height)
    readPixels(pixels)
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // An ARGB int stored little-endian is the byte order B, G, R, A.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val bitmap = org.jetbrains.skia.Bitmap()
    bitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    bitmap.installPixels(bytes.array())
    return bitmap.asComposeImageBitmap()
}
