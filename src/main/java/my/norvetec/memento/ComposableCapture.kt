/*
 * Provides a modifier that, while a capture is requested, sends the content's drawing into a
 * graphics layer, draws that layer on screen, and then turns it into a bitmap in the background,
 * crops it and reports it. The draw block is remembered against every input, so drawWithCache
 * picks up a new block when any of them changes.
 */
package my.norvetec.memento

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import kotlinx.coroutines.launch

/**
 * While [isCaptureRequested] is true, records the content into a graphics layer,
 * crops it to [cropRect] and hands the result to [onCaptured].
 */
fun Modifier.capture(
    isCaptureRequested: Boolean,
    cropRect: Rect?,
    onCaptured: (ImageBitmap) -> Unit
): Modifier = composed {
    val graphicsLayer = rememberGraphicsLayer()
    val coroutineScope = rememberCoroutineScope()

    // Because every captured value is a key, changing the request flag, crop rect or callback
    // builds a new block instead of running with old values.
    val onDrawWithCache: CacheDrawScope.() -> DrawResult =
        remember(isCaptureRequested, graphicsLayer, coroutineScope, cropRect, onCaptured) {
            {
                onDrawWithContent {
                    if (isCaptureRequested) {
                        graphicsLayer.record {
                            this@onDrawWithContent.drawContent()
                        }

                        // The content was recorded into the layer rather than onto the canvas, so
                        // drawing the layer is what keeps it visible.
                        drawLayer(graphicsLayer)

                        // toImageBitmap suspends, so the conversion runs in the composition's
                        // scope outside the draw pass, and every draw pass while requested
                        // launches one such job.
                        coroutineScope.launch {
                            val originalBitmap = graphicsLayer.toImageBitmap()
                            // cropRect must be non-null whenever a capture is requested.
                            val cropped = cropImageBitmap(originalBitmap, cropRect!!, this@onDrawWithContent.density)
                            onCaptured(cropped)
                        }
                    } else {
                        // Without a request the content draws normally and nothing is recorded.
                        drawContent()
                    }
                }
            }
        }

    drawWithCache(onDrawWithCache)
}
