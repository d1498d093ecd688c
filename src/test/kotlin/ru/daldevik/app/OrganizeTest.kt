/*
 * Drives the organize screen end to end on an emulated phone. Each test writes four Canon photos
 * to fresh storage, launches the app, waits for the first scan and opens the organize screen from
 * the menu. It then builds a plan, applies it and checks disk, index and toast, and after that
 * undoes the batch. `root` and `activity` are lateinit, so `start` must run before any other
 * helper.
 */
package ru.daldevik.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.fileByPath

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrganizeTest {
    @get:Rule val rule = Host.composeRule()
    /**
     * Closes the activities and waits for leftover scans and workers, so the next test starts
     * quiet.
     */
    @After fun close() = Host.closeAll()

    private lateinit var root: File
    private lateinit var activity: MainActivity
    /**
     * Polls through `Host.waitFor` until at least one node matches; after 30 s the wait ends with
     * an IllegalStateException.
     */
    private fun has(text: String, substring: Boolean = false) =
        Host.waitFor(rule) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String, substring: Boolean = false) {
        // The screen fills in after background work, so tapping without this wait could find no
        // node.
        has(text, substring)
        rule.onNodeWithText(text, substring = substring).performClick()
    }
    /**
     * True only if the index has a row for the absolute path; it says nothing about the file on
     * disk.
     */
    private fun indexed(path: String) = Db.get(Host.app).fileByPath(File(root, path).path) != null

    private fun start(allFiles: Boolean = true) {
        // Resets the process and installs the media store first, so the photos written next are
        // seen by the launch scan.
        root = Host.storage(allFiles = allFiles)
        // dates only in the names, EXIF dates, and two photos with one name
        Host.jpeg(File(root, "DCIM/Camera/IMG_20210315_142530.jpg"), make = "Canon")
        Host.jpeg(File(root, "DCIM/Camera/IMG_20210316_100000.jpg"), make = "Canon")
        Host.jpeg(File(root, "DCIM/Camera/photo.jpg"), make = "Canon", date = "2024:03:15 10:00:00")
        Host.jpeg(File(root, "Other/photo.jpg"), make = "Canon", date = "2024:05:01 09:00:00")
        activity = Host.launch()
        Host.waitScan(rule)
        rule.onNodeWithContentDescription("Меню").performClick()
        tap("Организовать")
    }

    @Test
    fun planApplyIntoAChosenFolderWithRenamingAndUndo() {
        start()
        File(root, "Sorted").mkdirs()
        has(root.path)
        tap("Выбрать другой каталог")
        tap("Sorted")
        tap("Выбрать")
        has(File(root, "Sorted").path)
        tap("Посчитать раскладку")
        // Four photos go into two year folders, 2021 and 2024.
        has("Перемещаем 4 файла в 2 папок")
        // The name date 20210315_142530 alone gives 2021-03-15_14-25-30 in the 2021 folder.
        has("→ 2021//2021-03-15_14-25-30.jpg")
        tap("Разложить 4")
        // The apply has finished once nothing is busy and the plan is cleared.
        Host.waitFor(rule) { activity.state.organizeBusy == null && activity.state.organizePlan == null }
        Host.settle(rule)
        assertEquals("Разложено: 4", ShadowToast.getTextOfLatestToast())
        listOf("2021/2021-03-15_14-25-30.jpg", "2021/2021-03-16_10-00-00.jpg", "2024/2024-03-15_10-00-00.jpg", "2024/2024-05-01_09-00-00.jpg")
            .forEach { assertTrue(it, File(root, "Sorted/$it").isFile); assertTrue(it, indexed("Sorted/$it")) }
        // the sources are gone from disk and index, and their emptied folders pruned
        assertFalse(indexed("DCIM/Camera/photo.jpg"))
        // Other held only photo.jpg, so moving it empties the folder.
        assertFalse(File(root, "Other").exists())

        tap("Отменить прошлую раскладку (4 файла", substring = true)
        Host.waitFor(rule) { activity.state.lastBatch == null }
        Host.settle(rule)
        assertEquals("Возвращено файлов: 4", ShadowToast.getTextOfLatestToast())
        assertTrue(File(root, "Other/photo.jpg").isFile)
        assertTrue(indexed("DCIM/Camera/IMG_20210315_142530.jpg"))
        assertFalse(File(root, "Sorted/2021/2021-03-15_14-25-30.jpg").exists())
        rule.onNodeWithText("Отменить прошлую раскладку", substring = true).assertDoesNotExist()
    }

    @Test
    fun withoutRenamingANameTakenAtTheTargetGetsASuffixAndUndoSkipsAFileMovedAway() {
        start()
        // The screen's only toggle; after the click the files keep their names, as the checks
        // below show.
        rule.onNode(isToggleable()).performClick()
        tap("Посчитать раскладку")
        // Both photo.jpg files have 2024 dates, so the second one at the target is named
        // photo_2.jpg.
        has("→ 2024//photo_2.jpg")
        tap("Разложить 4")
        Host.waitFor(rule) { activity.state.lastBatch != null && activity.state.organizeBusy == null }
        Host.settle(rule)
        assertTrue(File(root, "2024/photo.jpg").isFile)
        assertTrue(File(root, "2024/photo_2.jpg").isFile)
        assertTrue(File(root, "2021/IMG_20210315_142530.jpg").isFile)
        // one file is moved away meanwhile, and a new photo takes another one's old place: the rest
        // come back, the one whose place is taken under a free name, and the index follows the disk
        File(root, "2021/IMG_20210316_100000.jpg").renameTo(File(root, "elsewhere.jpg"))
        Host.jpeg(File(root, "Other/photo.jpg"))
        tap("Отменить прошлую раскладку", substring = true)
        Host.waitFor(rule) { activity.state.lastBatch == null }
        Host.settle(rule)
        // Three come back: the file renamed to elsewhere.jpg is skipped.
        assertEquals("Возвращено файлов: 3", ShadowToast.getTextOfLatestToast())
        // Other/photo.jpg is now the new photo, so the returned one takes photo_2.jpg.
        assertTrue(File(root, "Other/photo_2.jpg").isFile && indexed("Other/photo_2.jpg"))
        assertTrue(File(root, "DCIM/Camera/photo.jpg").isFile)
        // The file moved away no longer sits at its old path in the index.
        assertFalse(indexed("DCIM/Camera/IMG_20210316_100000.jpg"))
    }

    @Test
    fun inMediaOnlyModeTheScreenAsksForFullAccess() {
        // Media permissions stay granted, but the all-files app op is set to errored.
        start(allFiles = false)
        has("Нужен доступ ко всем файлам")
        rule.onNodeWithText("Посчитать раскладку").assertDoesNotExist()
    }
}
