/*
 * Checks browsing: sections open as thumbnail grids with badges, sort order and tile size reshape
 * the grid, and the full-screen viewer pages, toggles its overlay, zooms and offers a menu. It
 * also checks selection, including the properties of a file removed from disk. start adds to the
 * sample set a 48×64 Canon JPEG and a 4096-byte clip, whose duration the Robolectric retriever
 * shadow reports as 65000 ms, then launches and waits for the scan.
 */
package ru.daldevik.app

import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onFirst
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GridAndViewerTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    private lateinit var root: File
    private fun has(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).assertExists() }
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }
    private fun tile(name: String) = rule.onNode(hasContentDescription(name), useUnmergedTree = true)
    private fun texts() = Host.texts(rule)
    /**
     * Runs on the main thread once composition is idle, as the back dispatcher needs.
     */
    private fun back() = rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
    private lateinit var activity: MainActivity
    private fun frames() = Host.frames(rule)

    private fun start(): MainActivity {
        root = Host.storage()
        Host.sample(root)
        Host.jpeg(File(root, "DCIM/Camera/IMG_20240510_080000.jpg"), w = 48, h = 64, date = "2024:05:10 08:00:00", make = "Canon", model = "Canon EOS 5D")
        File(root, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        // the host's part: what the platform reads from the video
        ShadowMediaMetadataRetriever.addMetadata(File(root, "Movies/clip.mp4").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        activity = Host.launch()
        Host.waitScan(rule)
        return activity
    }

    @Test
    fun aSectionOpensAsAGridOfThumbnailsWithBadges() {
        start()
        tap("Фото  (8)")
        Host.settle(rule)
        has("Фото")
        // The seven sample photos plus the one added in start.
        assertTrue(texts().any { it.startsWith("8 файлов · 0 файл. · 8 фото · ") })
        // thumbnails drawn from the files, newest first
        tile("IMG_20240510_080000.jpg").assertExists()
        back()
        tap("Видео  (1)")
        Host.settle(rule)
        // The video's duration badge, read through the shadowed retriever.
        has("1:05")
        back()
        tap("Скриншоты  (1)")
        Host.settle(rule)
        tile("Screenshot_20240318_090000.png").assertExists()
        back()
        tap("Другие файлы  (1)")
        Host.settle(rule)
        has("report.pdf")
    }

    @Test
    fun sortOrderAndThumbnailSizeChangeTheGrid() {
        val activity = start()
        tap("Фото  (8)")
        Host.settle(rule)
        // openRows is the list the grid shows. The default order puts the added photo first.
        assertEquals("IMG_20240510_080000.jpg", activity.state.openRows.first().name)
        rule.onNodeWithContentDescription("Сортировка и прочее").performClick()
        // Menu entries are indented with four spaces when not chosen and marked "✓ " when chosen,
        // as checked below.
        tap("    Сначала старые")
        Host.settle(rule)
        assertEquals("IMG_20230101_100000.jpg", activity.state.openRows.first().name)
        assertEquals("date_asc", activity.state.prefs.sortMode)
        rule.onNodeWithContentDescription("Сортировка и прочее").performClick()
        has("✓ Сначала старые")
        tap("Размер миниатюр")
        has("168 dp")
        // The slider is the only node with a progress range, and SetProgress moves it to 96.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(96f) }
        Host.settle(rule)
        has("96 dp")
        assertEquals(96, activity.state.prefs.thumbSize)
        tap("Готово")
        // smaller tiles: more of them on a screen row
        val tops = rule.onAllNodes(hasContentDescription("IMG_", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.boundsInRoot.top }
        // Tiles sharing the first tile's top lie in one row; at 96 dp at least three fit.
        assertTrue(tops.count { it == tops.first() } >= 3)
    }

    @Test
    fun aTapOpensTheViewerAmongTheSectionsPhotos() {
        val activity = start()
        tap("Камера  (7)")
        Host.settle(rule)
        // the overlay hides itself after 2.5 s: the test clock runs by hand while the viewer is open
        rule.mainClock.autoAdvance = false
        tile("IMG_20240317_120000.jpg").performClick()
        frames()
        // position among photos only, with name, size, dimensions and camera
        assertTrue(texts().toString(), texts().any { it.contains("64×48 · samsung SM-G991B · 3 из 7") })
        // A swipe to the left pages to the next photo in the section's order.
        rule.onAllNodesWithContentDescription("IMG_20240317_120000.jpg").onFirst().performTouchInput { swipeLeft() }
        frames()
        rule.onAllNodesWithContentDescription("IMG_20240315_103000.jpg").onFirst().assertExists()
        // a tap toggles the overlay; a double tap zooms, and then a swipe pans instead of paging
        val photo = rule.onAllNodesWithContentDescription("IMG_20240315_103000.jpg").onFirst()
        // The overlay is up when the file name shows as text.
        fun overlay() = rule.onAllNodesWithText("IMG_20240315_103000.jpg").fetchSemanticsNodes().isNotEmpty()
        val shown = overlay()
        photo.performTouchInput { click() }
        frames()
        // Each single tap flips the overlay, and a second tap restores it.
        assertEquals(!shown, overlay())
        photo.performTouchInput { click() }
        frames()
        assertEquals(shown, overlay())
        photo.performTouchInput { doubleClick() }
        frames()
        photo.performTouchInput { swipeLeft() }
        frames()
        frames()
        // Zoomed in, the swipe pans the photo, so the following photo never appears.
        rule.onAllNodesWithContentDescription("IMG_20240315_101500.jpg").assertCountEquals(0)
        // The clock runs on its own again before the menu, which is not timed.
        rule.mainClock.autoAdvance = true
        Host.viewerMenu(rule)
        listOf("Свойства", "Поделиться", "В альбом…", "Удалить").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        tap("Свойства")
        // The properties dialog lists the place and the camera model.
        has("Москва"); has("Canon EOS 5D")
        tap("Закрыть")
        // The section's rows are unchanged after viewing: seven of them have kind 1.
        assertEquals(7, activity.state.openRows.count { it.kind == 1 })
    }

    @Test
    fun selectionByLongPressTapAndAllWithPropertiesOfAMissingFile() {
        start()
        Prefs(Host.app).thumbSize = 96
        tap("Фото  (8)")
        Host.settle(rule)
        tile("IMG_20240510_080000.jpg").performTouchInput { longClick() }
        has("Выбрано: 1")
        tile("IMG_20240317_120000.jpg").performClick()
        has("Выбрано: 2")
        tile("IMG_20240317_120000.jpg").performClick()
        has("Выбрано: 1")
        // The file leaves the disk but stays in the index, so properties must report it missing.
        File(root, "DCIM/Camera/IMG_20240510_080000.jpg").delete()
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Свойства")
        has("не найден на диске — нужно обновить индекс")
        // The dimensions still come from the index row.
        has("48×64")
        tap("Закрыть")
        rule.onNodeWithContentDescription("Ещё").performClick()
        tap("Выбрать все")
        // Select all takes every photo in the section, eight here.
        has("Выбрано: 8")
        // the cross at the start of the bar clears the selection
        val buttons = rule.onAllNodes(hasClickAction())
        // The cross is taken as the clickable node nearest the top-left corner, the one with the
        // smallest left plus top.
        val cross = buttons.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.left + it.value.boundsInRoot.top }.index
        buttons[cross].performClick()
        rule.onNodeWithText("Выбрано: 8").assertDoesNotExist()
        has("Фото")
    }
}
