/*
 * Keeps one shared, empty BoxScope content lambda in an object.
 */
package my.norvetec.memento

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * This suppression covers the unused BoxScope receiver.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsMementoEditor {

    // Empty box content used by the memento editor
    internal val emptyBoxContent: @Composable BoxScope.() -> Unit = {
    }
}
