/*
 * Keeps one shared, empty BoxScope content lambda in an object.
 */
package my.norvetec.memento

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * These suppressions cover the backtick name and the unused BoxScope receiver.
 */
@Suppress("ktlint:standard:function-naming", "UnusedReceiverParameter")
object ComposableSingletonsMementoEditor {

    // Empty box content used by the memento editor
    internal val `lambda$-1999680406`: @Composable BoxScope.() -> Unit = {
    }
}
