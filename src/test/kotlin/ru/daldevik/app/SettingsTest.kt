/*
 * Drives the settings screen end to end with Compose test rules under Robolectric. It seeds
 * storage with six dated photos and one large one, then launches MainActivity. It checks that the
 * event-gap choices regroup the events count and that granting all-files access changes the app's
 * mode. It also checks that the sliders and the toggle change the tile size and the share dialog,
 * and that every value survives a restart. Small helpers wrap Host's waiting and settling so each
 * step sees a recomposed screen, and restart() relaunches the activity so values must come back
 * from storage. The steps build on one another and must run in this order.
 */
package ru.daldevik.app

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.daldevik.app.files.Mode
import ru.daldevik.app.scan.ScanBus
import ru.daldevik.app.scan.ScanProgress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * close() runs Host.closeAll after every test, so each test launches its own activity through
     * Host.launch.
     */
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    /**
     * Assigned on launch and replaced by restart(); back() reads it, so it must be set before the
     * first back().
     */
    private lateinit var activity: MainActivity
    /**
     * Both helpers wait through Host.waitText before asserting or clicking, so text that appears
     * only after a scan or a recomposition is still found.
     */
    private fun has(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).assertExists() }
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }
    /**
     * Opens the overflow menu by its content description, then waits for the named item before
     * tapping it.
     */
    private fun menu(item: String) { rule.onNodeWithContentDescription("Меню").performClick(); tap(item) }
    /**
     * Presses back through the activity's dispatcher, then settles so the next query sees the
     * screen underneath.
     */
    private fun back() { activity.onBackPressedDispatcher.onBackPressed(); Host.settle(rule) }
    /**
     * The new activity replaces the old lateinit value, so later back() calls go to the relaunched
     * screen.
     */
    private fun restart() { Host.closeAll(); activity = Host.launch(); Host.settle(rule) }
    /** The settings' sliders in order: tile size, photo threshold, video threshold, long side. */
    private fun slide(index: Int, value: Float) {
        // Sliders are matched by their ProgressBarRangeInfo, so the index counts them in screen
        // order. SetProgress sets the value directly: slide(1, 20f) makes the photo threshold 20,
        // shown later as 20 МБ.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        Host.settle(rule)
    }

    @Test
    fun eventGapsRegroupEventsThresholdsDriveTheShareDialogAndEveryValueOutlivesARestart() {
        // allFiles = false starts with media-library access only, which the settings screen
        // reports further down.
        val root = Host.storage(allFiles = false)
        // three bursts of two photos: six hours, then thirty hours apart
        listOf("2024:05:01 10:00:00", "2024:05:01 10:10:00", "2024:05:01 16:10:00", "2024:05:01 16:20:00",
            "2024:05:02 22:20:00", "2024:05:02 22:30:00").forEachIndexed { i, date ->
            Host.jpeg(File(root, "DCIM/Camera/IMG_$i.jpg"), color = Color.rgb(40 * i, 0, 0), date = date, make = "Canon")
        }
        // The large photo has no date in this list; it is only used later to exercise the
        // share-size threshold.
        Host.bigJpeg(File(root, "DCIM/Camera/IMG_big.jpg"))
        activity = Host.launch()
        Host.waitScan(rule)
        // At the default gap the 30-hour break splits the bursts and the 6-hour break does not,
        // which gives two events.
        has("События  (2)")
        menu("Настройки")
        // A 4-hour gap is shorter than both breaks, so the three bursts become three events.
        tap("4 ч")
        back()
        has("События  (3)")
        menu("Настройки")
        // At 48 hours neither break is long enough, so all six photos form one event.
        tap("48 ч")
        back()
        has("События  (1)")

        menu("Настройки")
        has("Видны только фото и видео из медиатеки.")
        tap("Выдать полный доступ")
        // The grant is simulated before the settings activity is answered, so the returning app
        // already finds the permission.
        Host.setAllFiles(true)
        // The intent the app started must target the system's all-files access screen.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Host.answerActivity(activity).action)
        // The activity's state must reach ALL_FILES before the new status text is checked.
        Host.waitFor(rule) { activity.state.mode == Mode.ALL_FILES }
        has("Полный доступ выдан: видны все файлы, работает раскладка.")
        rule.onNodeWithText("Выдать полный доступ").assertDoesNotExist()

        // These set tile size 96, photo threshold 20 and long side 1000. Index 2, the video
        // threshold, is left as it is.
        slide(0, 96f)
        slide(1, 20f)
        slide(3, 1000f)
        // onNode needs exactly one match, so this flips the screen's only toggleable node; after
        // the restart it must read off.
        rule.onNode(isToggleable()).performClick()
        back()
        // under the 20 MB threshold the big photo goes at once, as it is
        tap("Фото  (7)")
        Host.settle(rule)
        val tile = rule.onNode(hasContentDescription("IMG_big.jpg"), useUnmergedTree = true)
        // tiles of 96 dp: three to a row
        assertTrue(tile.fetchSemanticsNode().size.width < Host.app.resources.displayMetrics.widthPixels / 2)
        tile.performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Поделиться").performClick()
        Host.settle(rule)
        // No size dialog appears, so the share goes straight to the system chooser.
        rule.onNodeWithText("Поделиться большими фотографиями").assertDoesNotExist()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(Host.app).nextStartedActivity.action)
        back()

        // every value outlives a restart; watching is off from this start on
        restart()
        Host.waitScan(rule)
        has("События  (1)")
        // An empty ScanProgress resets the bus. After a new file and a content change, three idle
        // seconds must leave the phase at idle, so no rescan starts.
        ScanBus.publish(ScanProgress())
        Host.jpeg(File(root, "DCIM/Camera/IMG_new.jpg"), make = "Canon")
        Host.app.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        Host.settle(rule)
        assertEquals("idle", ScanBus.state.value.phase)
        menu("Настройки")
        // Every setting changed before the restart is read back on the settings screen.
        rule.onNodeWithText("48 ч").assertIsSelected()
        has("Размер плиток: 96 dp")
        has("Спрашивать про уменьшение фотографий тяжелее 20 МБ")
        has("Длинная сторона уменьшенной копии: 1000 px")
        rule.onNode(isToggleable()).assertIsOff()

        // a lower threshold asks again, offering the long side set here
        slide(1, 5f)
        back()
        tap("Фото  (7)")
        Host.settle(rule)
        rule.onNode(hasContentDescription("IMG_big.jpg"), useUnmergedTree = true).performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Поделиться").performClick()
        // At 5 МБ the big photo is over the threshold, so the dialog returns and offers the 1000
        // px long side.
        has("Поделиться большими фотографиями")
        has("Уменьшить до 1000 px")
    }
}
