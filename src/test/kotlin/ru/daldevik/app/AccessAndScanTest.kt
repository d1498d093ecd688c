/*
 * Robolectric UI tests that run MainActivity over a prepared storage folder and check how access
 * grants, scans and the section tree behave. Each test calls Host.storage and Host.sample before
 * launch so that the first scan finds the files, then waits for that scan with Host.waitScan.
 * Results are read mostly as on-screen texts of the form "label  (count)", and in places straight
 * from the Db rows. Rescans go through Host.scanAfter, which runs the triggering block first;
 * Host.closeAll in the @After method ends whatever a test launched.
 */
package ru.daldevik.app

import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.fileByPath
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.data.pendingCount
import ru.daldevik.app.scan.ScanBus
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccessAndScanTest {
    @get:Rule val rule = Host.composeRule()

    @After fun close() = Host.closeAll()

    /**
     * Starts the activity through Host and waits for Compose to go idle, so that the first frame's
     * nodes can be queried; also() hands back the launched activity.
     */
    private fun launch() = Host.launch().also { rule.waitForIdle() }

    /**
     * Opens the overflow menu by its «Меню» description, then taps the item by its text; tap waits
     * for the item because the menu is composed after the click.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Меню").performClick()
        tap(item)
    }

    /**
     * Both helpers wait for the text before acting, since most texts appear only after an
     * asynchronous scan; onNodeWithText fails when more than one node matches, so each text passed
     * here must be unique on screen.
     */
    private fun has(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).assertExists() }
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }

    @Test
    fun mediaAccessFromTheBannerPicksTheRootAndScansPhotosOnly() {
        // Neither all-files nor media access at start, so the banner asks for a root and
        // «Разрешить» leads to the permission request that answerPermissions then grants.
        val root = Host.storage(allFiles = false, media = false)
        Host.sample(root)
        val activity = launch()
        has("Корень не выбран")
        tap("Разрешить")
        Host.answerPermissions(activity, grant = true)
        Host.waitScan(rule)
        // the index came from MediaStore: photos, no PDF, nothing from hidden or .nomedia folders
        has("Фото  (7)")
        has("Другие файлы  (0)")
        has("Видны только фото и видео")
        val db = Db.get(Host.app)
        // A non-null mediaId shows that the row was built from MediaStore; the !! fails the test
        // if the row is missing altogether.
        assertTrue(db.fileByPath(File(root, "Archive/IMG_20230101_100000.jpg").path)!!.mediaId != null)
        assertEquals(null, db.fileByPath(File(root, "Private/p.jpg").path))
        // a rescan whose media list breaks off after two rows forgets none of the files it did not reach
        val count = { db.r.rawQuery("SELECT COUNT(*) FROM files", null).use { it.moveToFirst(); it.getInt(0) } }
        val before = count()
        HostMediaStore.breakListAfter = 2
        // scanAfter runs the block and then waits for the scan that it set off.
        Host.scanAfter(rule) { menu("Обновить") }
        assertEquals(before, count())
    }

    @Test
    fun allFilesAccessFromTheBannerShowsOtherFiles() {
        // Only all-files access is withheld here, so the first scan indexes media and «Другие
        // файлы» stays at zero.
        val root = Host.storage(allFiles = false)
        Host.sample(root)
        val activity = launch()
        Host.waitScan(rule)
        has("Другие файлы  (0)")
        tap("Дать полный доступ")
        // The grant is given before answerActivity returns the settings result, so when the app
        // resumes, its check already sees full access.
        Host.setAllFiles(true)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Host.answerActivity(activity).action)
        // The mode switch alone is awaited; the other files show up only after the explicit rescan
        // from the menu.
        Host.waitFor(rule) { activity.state.mode == ru.daldevik.app.files.Mode.ALL_FILES }
        rule.onNodeWithText("Видны только фото и видео").assertDoesNotExist()
        Host.scanAfter(rule) { menu("Обновить") }
        has("Другие файлы  (1)")
        // hidden and .nomedia folders stay out of the walk too
        assertEquals(null, Db.get(Host.app).fileByPath(File(root, ".hidden/secret.jpg").path))
    }

    @Test
    fun menuRescanSweepsDeletedFilesAndStopEndsARunningScan() {
        val root = Host.storage()
        Host.sample(root)
        launch()
        Host.waitScan(rule)
        has("Фото  (7)")
        // The file is deleted on disk only; the drop from 7 to 6 shows that the rescan removes
        // rows for files that are gone.
        File(root, "Archive/IMG_20230101_100000.jpg").delete()
        Host.scanAfter(rule) { menu("Обновить") }
        has("Фото  (6)")
        // a long metadata pass, stopped from the menu: the rest stays pending for the next scan
        repeat(150) { Host.jpeg(File(root, "Many/IMG_20220101_10%04d.jpg".format(it)), w = 1600, h = 1200, make = "Canon") }
        Host.scanAfter(rule) {
            menu("Обновить")
            // Waiting for the "meta" phase makes sure the stop arrives during the metadata pass
            // rather than during the file walk.
            Host.waitFor(rule) { ScanBus.state.value.phase == "meta" }
            menu("Остановить")
        }
        val db = Db.get(Host.app)
        // The root's id keys pendingCount, which the test reads as the number of files still
        // waiting for metadata.
        val rid = db.getOrCreateRoot(root.path)
        val pending = db.pendingCount(rid)
        assertTrue(pending > 0)
        // the same from the notification's stop button, once this scan has read some
        Host.scanAfter(rule) {
            menu("Обновить")
            // metaDone > 0 guarantees that this scan read at least one file, so the pending count
            // must fall below the earlier one.
            Host.waitFor(rule) { ScanBus.state.value.metaDone > 0 }
            Host.tapNotificationAction("Остановить")
        }
        // The range accepts any value from 1 to pending−1: with pending = 140, anything from 1 to
        // 139 passes.
        assertTrue(db.pendingCount(rid) in 1 until pending)
    }

    @Test
    fun aMediaStoreChangeWhileTheAppIsOpenRescans() {
        val root = Host.storage()
        Host.sample(root)
        launch()
        Host.waitScan(rule)
        has("Фото  (7)")
        Host.jpeg(File(root, "DCIM/Camera/IMG_20240320_100000.jpg"), make = "Canon")
        Host.scanAfter(rule) {
            // A change notification on the external files URI is what a MediaStore observer
            // receives; idling the main looper for 3 s lets work that the change posted with a
            // delay run inside scanAfter.
            Host.app.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        }
        has("Фото  (8)")
        // watching switched off in Settings: SettingsTest
    }

    /**
     * The arrow icon is found by its description next to a sibling that carries the label; the
     * unmerged tree is needed because the row merges its children. «Развернуть» marks a collapsed
     * section, «Свернуть» an expanded one.
     */
    private fun arrow(label: String, description: String = "Развернуть") =
        rule.onNode(hasContentDescription(description) and hasAnySibling(hasText(label)), useUnmergedTree = true)

    @Test
    fun treeSectionsWithCountsExpandAndCollapse() {
        val root = Host.storage()
        Host.sample(root)
        launch()
        Host.waitScan(rule)
        has("Фото  (7)"); has("2024  (5)"); has("События  (3)"); has("Места  (1)"); has("Устройства  (3)")
        // Фото starts expanded, as its arrow reads «Свернуть» and «2024  (5)» is already visible.
        arrow("Фото  (7)", "Свернуть").performClick()
        rule.onNodeWithText("2024  (5)").assertDoesNotExist()
        arrow("Фото  (7)").performClick()
        arrow("2024  (5)").performClick()
        has("Март  (5)")
        arrow("События  (3)").performClick()
        has("15 марта 2024  (2)"); has("1 января 2023  (2)")
        arrow("Места  (1)").performClick()
        has("Москва  (2)")
        arrow("Устройства  (3)").performClick()
        has("Canon EOS 5D  (2)"); has("samsung SM-G991B  (2)")
        arrow("Устройства  (3)", "Свернуть").performClick()
        rule.onNodeWithText("samsung SM-G991B  (2)").assertDoesNotExist()
    }

    @Test
    fun theRootIsChosenFromTheTitleAndRememberedAcrossARestart() {
        val root = Host.storage()
        Host.sample(root)
        // An empty folder, picked later to check that it yields a tree with zero photos.
        File(root, "Empty").mkdirs()
        launch()
        Host.waitScan(rule)
        // The title shows the current volume; tapping it opens the root chooser.
        tap("Внутренняя память")
        tap("Выбрать папку…")
        tap("Archive")
        Host.scanAfter(rule) { tap("Выбрать") }
        // After Archive becomes the root, only its 2 photos are counted.
        has("Archive"); has("Фото  (2)")
        Host.closeAll()

        // Launching starts a scan, so the relaunch is wrapped in scanAfter.
        Host.scanAfter(rule) { launch() }
        has("Archive"); has("Фото  (2)")
        // the recent root is offered beside the volume; an empty folder gives an empty tree
        tap("Archive")
        // In the opened chooser, exactly two nodes show the full path of Archive.
        assertEquals(2, rule.onAllNodesWithText(File(root, "Archive").path).fetchSemanticsNodes().size)
        tap("Выбрать папку…")
        // Moves the folder picker up from Archive to the storage root, where Empty lies.
        tap("↑ Наверх")
        tap("Empty")
        Host.scanAfter(rule) { tap("Выбрать") }
        has("Empty"); has("Фото  (0)")
        tap("Empty")
        // «Внутренняя память» appears more than once here, so the first match is clicked; going
        // back to the whole volume restores all 7 photos.
        Host.scanAfter(rule) { rule.onAllNodesWithText("Внутренняя память")[0].performClick() }
        has("Фото  (7)")
    }
}
