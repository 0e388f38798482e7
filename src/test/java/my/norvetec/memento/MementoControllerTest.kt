/*
 * Tests MementoController's arithmetic and focus bookkeeping directly, and its saving through a
 * composition. JUnit builds a fresh instance for each test, so every test starts from the same two
 * texts. The restore test hides and shows the content around a Parcel round trip, then compares
 * the restored list and the next id.
 */
package my.norvetec.memento

import android.os.Parcel
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import my.norvetec.memento.MementoState.Text.Colors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MementoControllerTest {
    /**
     * Text "A" gets id 1 at (10, 20) and "B" gets id 2 at (30, 40), since nextId counts up from
     * the highest id.
     */
    private val controller = MementoController().apply {
        createText(Offset(10f, 20f), "A", Colors.default)
        createText(Offset(30f, 40f), "B", Colors.palette[2])
    }

    /**
     * single throws if the id is missing or repeated.
     */
    private fun text(id: Int) = controller.state.value.single { it.id == id } as MementoState.Text

    @Test
    fun transformDeltasAddUpAndMultiplyOnTheirComponentOnly() {
        controller.updateLayout(1, Offset(5f, -5f))
        controller.updateLayout(1, Offset(1f, 2f))
        controller.updateRotation(1, 30f)
        controller.updateRotation(1, 15f)
        controller.updateScale(1, 2f)
        controller.updateScale(1, 1.5f)
        // 10 + 5 + 1 = 16, 20 − 5 + 2 = 17, 30 + 15 = 45 degrees, and 1 × 2 × 1.5 = 3. Text 2
        // keeps its creation values.
        assertEquals(MementoState.Text(1, "A", Colors.default, 16f, 17f, 45f, 3f), text(1))
        assertEquals(MementoState.Text(2, "B", Colors.palette[2], 30f, 40f), text(2))
    }

    @Test
    fun releasingFocusPutsTheTextBack() {
        val before = text(1)
        // Two rounds check that releaseFocus clears the snapshot, so the second focus takes a
        // fresh one from the restored text. x is already 10, so only y, rotation and scale show
        // the move.
        repeat(2) {
            controller.executeTextFocus(1, Offset(10f, 4f), 5f, 2f)
            assertEquals(1, controller.focusId)
            assertEquals(before.copy(offsetY = 4f, rotation = 5f, scale = 2f), text(1))
            controller.releaseFocus()
            assertEquals(null, controller.focusId)
            assertEquals(before, text(1))
        }
        // Focusing another text puts the first one back.
        controller.executeTextFocus(1, Offset(0f, 0f), 0f, 1f)
        // No releaseFocus comes between the two calls: the switch of id alone restores text 1.
        controller.executeTextFocus(2, Offset(0f, 0f), 0f, 1f)
        assertEquals(before, text(1))
    }

    @Test
    fun textsSurviveSavedStateRestoration() = runComposeUiTest {
        // A canBeSaved of true accepts any value. The Parcel write below is what checks that the
        // saved values can be written.
        var registry = SaveableStateRegistry(null) { true }
        var shown by mutableStateOf(true)
        lateinit var remembered: MementoController
        setContent {
            if (shown) CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                remembered = rememberMementoController()
            }
        }
        // The new text takes id 1 and the image takes id 2.
        val first = remembered
        first.createText(Offset(1f, 2f), "Saved", Colors.palette[3])
        first.updateRotation(1, 12f)
        first.createImage {}
        // The saved state goes through a real Parcel, as an Android host's saved-state bundle does.
        val parcel = Parcel.obtain().apply { writeValue(registry.performSave()); setDataPosition(0) }
        // Hiding the content removes the remembered controller. Showing it again under a registry
        // built from the parcel makes rememberMementoController restore it.
        shown = false
        waitForIdle()
        @Suppress("UNCHECKED_CAST")
        registry = SaveableStateRegistry(parcel.readValue(javaClass.classLoader) as Map<String, List<Any?>>) { true }
        shown = true
        waitForIdle()

        val restored = remembered
        assertNotSame(first, restored)
        // Only the text survives, with its 12 degree rotation.
        assertEquals(first.state.value.take(1), restored.state.value)
        restored.createText(Offset.Zero, "New", Colors.default)
        // The image's id 2 was not restored, so the highest id is 1 and the new text gets 2.
        assertEquals(listOf(1, 2), restored.state.value.map { it.id })
    }
}
