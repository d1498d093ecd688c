/*
 * Drives the duplicate finder through the UI under Robolectric with native graphics. start builds
 * a storage root holding camera JPEGs and a byte-identical video pair, launches the activity and
 * waits for the scan, and findFromTheMenu runs the search from the overflow menu. The tests then
 * read the groups from both the activity state and the screen: they clear and restore the
 * suggested choice, delete it, cancel a search, and search a root with no copies. Every test must
 * call start first, since root and activity are lateinit and are set only there.
 */
package ru.daldevik.app

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.daldevik.app.index.Dedup
import ru.daldevik.app.index.DedupRunner

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DuplicatesTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    private lateinit var root: File
    private lateinit var activity: MainActivity
    /**
     * Polls until some node carries the text. Set substring to true for labels whose tail varies,
     * such as the delete button with its freed size.
     */
    private fun has(text: String, substring: Boolean = false) =
        Host.waitFor(rule) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text before clicking, so the click never lands on a screen that is still
     * composing.
     */
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }

    /** A camera photo drawn by [shade] (0..255 for each pixel). */
    private fun photo(path: String, w: Int, h: Int, shade: (Int, Int) -> Int): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // shade receives x scaled to 0..99 of the width, so one pattern drawn at two widths gives
        // the same picture at two sizes. For example, x=180 of 360 and x=90 of 180 both pass 50.
        for (y in 0 until h) for (x in 0 until w) shade(x * 100 / w, y).let { bmp.setPixel(x, y, Color.rgb(it, it, it)) }
        val f = File(root, path).also { it.parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The make tag is written after the JPEG is encoded, because ExifInterface edits an
        // existing file and saveAttributes rewrites it.
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_MAKE, "Canon"); saveAttributes() }
        return f
    }

    private fun start() {
        root = Host.storage()
        // exact: a photo and its copy; similar: the same stripes at half the size; a video copied twice
        photo("DCIM/Camera/IMG_1.jpg", 360, 240) { x, _ -> 255 - x * 2 }.copyTo(File(root, "Backup/IMG_1.jpg"))
        // x*9/100%2 alternates bands about 11 units wide: x 0..11 gives 0 (light, 230), x 12..22
        // gives 1 (dark, 30), across nine bands.
        photo("DCIM/Camera/IMG_2.jpg", 360, 240) { x, _ -> if (x * 9 / 100 % 2 == 0) 230 else 30 }
        // The same bands at half the width and height: not equal bytes, so this photo can only
        // meet IMG_2 as a similar frame.
        photo("Backup/IMG_2_small.jpg", 180, 120) { x, _ -> if (x * 9 / 100 % 2 == 0) 230 else 30 }
        // A rising gradient (40..238), unlike IMG_1's falling one; the assertions below expect it
        // in no group.
        photo("DCIM/Camera/IMG_3.jpg", 360, 240) { x, _ -> 40 + x * 2 }
        // 5000 bytes cycling through 0..250, copied to Backup: the second exact group, found
        // without any image decoding.
        File(root, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000) { (it % 251).toByte() }) }
            .copyTo(File(root, "Backup/clip.mp4"))
        activity = Host.launch()
        // Waits for the index scan so the search works on all the files just written.
        Host.waitScan(rule)
    }

    private fun findFromTheMenu() {
        rule.onNodeWithContentDescription("Меню").performClick()
        tap("Найти копии")
        // dupResult turns non-null only when the search has finished; settle then lets the list
        // draw.
        Host.waitFor(rule) { activity.state.dupResult != null }
        Host.settle(rule)
    }

    @Test
    fun findingGroupsExactAndSimilarCopiesAndDeletingTheChosenOnes() {
        start()
        findFromTheMenu()
        // Headers number the groups across all three, exact groups first and the similar one last.
        has("Точные копии — 1 из 3"); has("Точные копии — 2 из 3"); has("Похожие кадры — 3 из 3")
        assertTrue(Host.texts(rule).any { it.startsWith("3 группы · можно освободить ") })
        val result = activity.state.dupResult!!
        // Names are sorted so the check does not depend on the order inside a group.
        assertEquals(listOf("IMG_2.jpg", "IMG_2_small.jpg"), result.similar.single().map { it.name }.sorted())
        assertEquals(listOf("IMG_1.jpg", "IMG_1.jpg", "clip.mp4", "clip.mp4"), result.exact.flatten().map { it.name }.sorted())
        // the kept one of each group is marked; "Снять всё" clears the choice and the bar goes
        assertEquals(3, rule.onAllNodes(hasText("оставить")).fetchSemanticsNodes().size)
        has("Удалить 3", substring = true)
        tap("Снять всё")
        rule.onNodeWithText("Удалить 3", substring = true).assertDoesNotExist()
        activity.onBackPressedDispatcher.onBackPressed()
        // The entry counts every file in the groups: 2 + 2 + 2 = 6.
        has("Дубликаты  (6)")
        // back in, the choice is the suggested one again: delete it
        tap("Дубликаты  (6)")
        // suggestKeep yields one id per group. chosen is every other file, which is three here,
        // and exactly what the delete button should remove.
        val kept = (result.exact + result.similar).map { Dedup.suggestKeep(it) }
        val chosen = (result.exact + result.similar).flatten().filter { it.id !in kept }
        Host.waitFor(rule) { rule.onAllNodes(hasText("Удалить 3", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Удалить 3", substring = true).performClick()
        // After deletion the result is rebuilt from the remaining files, so totalFiles drops to 0
        // once all three are gone.
        Host.waitFor(rule) { activity.state.dupResult?.totalFiles == 0 }
        Host.settle(rule)
        // The path is the failure message, so a surviving file is named.
        chosen.forEach { assertFalse(it.path, File(it.path).exists()) }
        has("Дубликатов нет")
        activity.onBackPressedDispatcher.onBackPressed()
        // The entry now shows a count of 0 rather than the not-searched label.
        has("Дубликаты  (0)")
    }

    @Test
    fun aCancelledSearchKeepsNothingAndARootWithoutCopiesSaysSo() {
        start()
        // the runner itself stops when told
        assertEquals(0, DedupRunner(Host.app).run(root.path, { true }) {}.totalFiles)
        // Both calls run in one idle block, so the cancel comes before the search can finish.
        rule.runOnIdle { activity.state.findDuplicates(); activity.state.cancelDuplicates() }
        // dupProgress returns to null once the cancelled search winds down, and no result is kept.
        Host.waitFor(rule) { activity.state.dupProgress == null }
        Host.settle(rule)
        assertNull(activity.state.dupResult)
        has("Дубликаты  (не искали)")
        tap("Дубликаты  (не искали)")
        has("Поиск дубликатов не запускали")
        // without copies: the search ends with nothing and says so
        listOf("Backup/IMG_1.jpg", "Backup/IMG_2_small.jpg", "Backup/clip.mp4").forEach { File(root, it).delete() }
        // Rescans so the index drops the deleted files before the search runs.
        Host.scanAfter(rule) { activity.state.rescan() }
        tap("Запустить поиск")
        Host.waitFor(rule) { activity.state.dupResult != null }
        Host.settle(rule)
        has("Дубликатов нет")
        // An empty search both shows the empty screen and raises a toast.
        assertEquals("Дубликатов не нашлось", ShadowToast.getTextOfLatestToast())
    }
}
