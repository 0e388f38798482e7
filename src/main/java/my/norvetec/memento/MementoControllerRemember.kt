/*
 * Creates a MementoController that survives recomposition and saved-state restoration through its
 * saver.
 */
package my.norvetec.memento

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberMementoController(): MementoController = rememberSaveable(
    saver = MementoController.saver
) {
    MementoController()
}
