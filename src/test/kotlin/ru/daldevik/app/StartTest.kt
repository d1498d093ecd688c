/*
 * Checks the home screen after the first scan. One camera JPEG with EXIF make and model and one
 * PNG in a Screenshots folder must produce the internal-storage root, a photo count of two and a
 * screenshot count of one, so the screenshot also counts as a photo.
 */
package ru.daldevik.app

import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    @Test
    fun homeShowsTitleAndTheRootsTree() {
        val root = Host.storage()
        Host.jpeg(File(root, "DCIM/Camera/a.jpg"), date = "2024:03:15 10:00:00", make = "Canon", model = "EOS 5D")
        Host.png(File(root, "Pictures/Screenshots/Screenshot_20240101_120000.png"))
        Host.launch()
        Host.waitScan(rule)
        // Prints every text on the screen, which helps when an expected label does not match.
        println(Host.texts(rule))
        rule.onNodeWithText("Внутренняя память").assertExists()
        rule.onNodeWithText("Фото  (2)").assertExists()
        rule.onNodeWithText("Скриншоты  (1)").assertExists()
    }
}
