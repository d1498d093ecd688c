/*
 * Exercises file actions from the grid and the viewer: sharing photos as they are or shrunk,
 * opening non-media files in another app, trashing and deleting, system consent in media-only
 * mode, and lossless rotation. start prepares the storage (all-files access unless told
 * otherwise), fills it with the sample set, lets a test add its own files, sets small tiles,
 * launches the activity and waits for the scan. Tests pick tiles by content description and press
 * bar icons. They then check the intent recorded by Robolectric's application shadow, the files on
 * disk, the index rows in Db, and the latest toast.
 */
package ru.daldevik.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.daldevik.app.data.Db
import ru.daldevik.app.data.fileByPath
import ru.daldevik.app.thumbs.ThumbCache

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileActionsTest {
    @get:Rule val rule = Host.composeRule()
    @After fun close() = Host.closeAll()

    private lateinit var root: File
    private lateinit var activity: MainActivity
    private fun has(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).assertExists() }
    private fun tap(text: String) = Host.waitText(rule, text).let { rule.onNodeWithText(text).performClick() }
    /**
     * A tile is found by its content description, which is the file name. The search uses the
     * unmerged tree so the tile's own node is matched.
     */
    private fun tile(name: String) = rule.onNode(hasContentDescription(name), useUnmergedTree = true)
    /**
     * A long press on the first name starts selection, and plain taps add the rest. names must
     * hold at least one name.
     */
    private fun select(vararg names: String) {
        tile(names.first()).performTouchInput { longClick() }
        names.drop(1).forEach { tile(it).performClick() }
    }
    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * Each call takes the next recorded started intent off the shadow, so successive calls see
     * successive starts.
     */
    private fun started(): Intent = shadowOf(Host.app).nextStartedActivity

    private fun start(allFiles: Boolean = true, extra: (File) -> Unit = {}) {
        root = Host.storage(allFiles = allFiles)
        Host.sample(root)
        extra(root)
        Prefs(Host.app).thumbSize = 96  // small tiles: the whole section on one screen
        activity = Host.launch()
        Host.waitScan(rule)
    }

    @Test
    fun bigPhotosAreSharedShrunkOrAsTheyAreAndSmallOnesAtOnce() {
        start { Host.bigJpeg(File(it, "DCIM/Camera/IMG_20240101_090000.jpg")) }
        // The added photo must exceed 8 MiB (8 × 1048576 bytes) to count as big; the sample photos
        // stay small.
        assertTrue(File(root, "DCIM/Camera/IMG_20240101_090000.jpg").length() > 8 * 1048576)
        // Seven sample photos plus the big one make eight.
        tap("Фото  (8)")
        Host.settle(rule)
        // One big and one small photo are chosen, so the share asks how to send.
        select("IMG_20240101_090000.jpg", "IMG_20240315_101500.jpg")
        icon("Поделиться")
        has("Поделиться большими фотографиями")
        tap("Уменьшить до 2048 px")
        Host.settle(rule)
        val chooser = started()
        // The send intent arrives wrapped in a chooser, and with two files it is SEND_MULTIPLE.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The app's fileprovider authority means a copy made by the app is sent, not the
        // media-store original.
        assertEquals("ru.daldevik.app.fileprovider", uris[0].authority)
        // Copies are written under cacheDir/share, possibly in subfolders, so the tree is walked
        // to find this one.
        val copy = File(Host.app.cacheDir, "share").walkTopDown().first { it.name == "IMG_20240101_090000.jpg" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the dimensions into bounds, without decoding the pixels.
        BitmapFactory.decodeFile(copy.path, bounds)
        assertEquals(2100 to 1400, bounds.outWidth to bounds.outHeight)
        // every photo of a shrunk send goes as a copy
        assertEquals("ru.daldevik.app.fileprovider", uris[1].authority)

        // Tapping the selected small photo unselects it, leaving the big one alone, so the dialog
        // appears again.
        tile("IMG_20240315_101500.jpg").performClick()
        icon("Поделиться")
        tap("Отправить как есть")
        Host.settle(rule)
        val original = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sent as it is, the photo goes by its media-store address rather than a copy.
        assertEquals("media", original.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // Unselecting the big photo empties the selection; a long press then starts a new one with
        // the small photo only.
        tile("IMG_20240101_090000.jpg").performClick()
        select("IMG_20240315_101500.jpg")
        icon("Поделиться")
        Host.settle(rule)
        rule.onNodeWithText("Поделиться большими фотографиями").assertDoesNotExist()
        // A lone small photo skips the dialog and is sent with ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun shrunkPhotosOfOneNameFromTwoFoldersGoAsTwoCopies() {
        start {
            // The two photos share a name but not a folder, and their dimensions differ (landscape
            // and portrait), so each copy can be told apart.
            Host.bigJpeg(File(it, "DCIM/Camera/IMG_20240101_090000.jpg"), 1500, 1000)
            Host.bigJpeg(File(it, "Download/IMG_20240101_090000.jpg"), 1000, 1500)
            // A threshold of 1 makes these photos, well under the 8 MiB case above, still ask
            // before sharing.
            Prefs(Host.app).shareAskMb = 1
        }
        tap("Фото  (9)")
        Host.settle(rule)
        // Both tiles carry the same description, so they are reached by index: long press the
        // first, tap the second.
        rule.onAllNodes(hasContentDescription("IMG_20240101_090000.jpg"), useUnmergedTree = true).let {
            it[0].performTouchInput { longClick() }
            it[1].performClick()
        }
        icon("Поделиться")
        tap("Уменьшить до 2048 px")
        Host.settle(rule)
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Each sent address is opened and decoded, giving the actual size of each copy.
        val sizes = uris.map { u -> Host.app.contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) }.let { it.width to it.height } }
        // Two distinct sizes prove both copies were sent, and neither overwrote the other in the
        // share folder.
        assertEquals(setOf(1500 to 1000, 1000 to 1500), sizes.toSet())
    }

    @Test
    fun otherFilesAndVideosOpenInAnotherAppOrSayNothingCan() {
        // A 2048-byte file of zeros under Movies is enough for it to be listed as a video.
        start { File(it, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) } }
        tap("Другие файлы  (1)")
        Host.settle(rule)
        tap("report.pdf")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("ru.daldevik.app.fileprovider", view.data!!.authority)
        // The viewing app must get read access to the fileprovider address.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Видео  (1)")
        Host.settle(rule)
        // no app on this phone can play it
        shadowOf(Host.app).checkActivities(true)
        // The video may show as a tile (description) or as a row (text), so either matches.
        rule.onNode(hasContentDescription("clip.mp4") or androidx.compose.ui.test.hasText("clip.mp4"), useUnmergedTree = true).performClick()
        assertEquals("Нечем открыть этот файл", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteSendsPhotosToTheTrashAndTheIndexFollows() {
        start()
        // The index is read directly to check that deleted rows leave it.
        val db = Db.get(Host.app)
        tap("Фото  (7)")
        Host.settle(rule)
        select("IMG_20240317_120000.jpg", "IMG_20240317_121500.jpg")
        icon("В корзину")
        // The icon opens a confirmation. Its button has the same text as the icon's description,
        // so it is clicked by text in the unmerged tree.
        has("Удалить 2 файла?")
        rule.onNodeWithText("В корзину", useUnmergedTree = true).performClick()
        Host.settle(rule)
        // to the trash: hidden beside the original, not gone
        assertTrue(File(root, "DCIM/Camera/.trashed-1-IMG_20240317_120000.jpg").exists())
        assertFalse(File(root, "DCIM/Camera/IMG_20240317_120000.jpg").exists())
        // The trashed file's row is gone from the index at its old path.
        assertEquals(null, db.fileByPath(File(root, "DCIM/Camera/IMG_20240317_120000.jpg").path))
        assertEquals("В корзину: 2", ShadowToast.getTextOfLatestToast())
        // The summary's tail varies, so the full text is taken from the screen by its prefix and
        // then waited for.
        has("5 файлов · 0 файл. · 5 фото · ".let { t -> Host.texts(rule).first { it.startsWith(t) } })
        activity.onBackPressedDispatcher.onBackPressed()
        Host.settle(rule)
        has("Фото  (5)")
        // a file outside the media store is deleted for good
        tap("Другие файлы  (1)")
        Host.settle(rule)
        rule.onNodeWithText("report.pdf").performTouchInput { longClick() }
        icon("В корзину")
        rule.onNodeWithText("В корзину", useUnmergedTree = true).performClick()
        Host.settle(rule)
        assertFalse(File(root, "Documents/report.pdf").exists())
        // With the only other file deleted, the section shows its empty screen.
        has("Здесь пусто")
    }

    @Test
    fun inMediaOnlyModeTheSystemAsksAndARefusalKeepsTheFiles() {
        // Without all-files access, deleting from the viewer goes through a system consent that
        // the test answers.
        start(allFiles = false)
        tap("Фото  (7)")
        Host.settle(rule)
        tile("IMG_20240315_101500.jpg").performClick()
        Host.settle(rule)
        Host.viewerMenu(rule)
        tap("Удалить")
        Host.settle(rule)
        Host.answerConsent(activity, agree = false)
        Host.settle(rule)
        assertEquals("Удаление отменено", ShadowToast.getTextOfLatestToast())
        // A refusal keeps the file on disk and says so by toast.
        assertTrue(File(root, "DCIM/Camera/IMG_20240315_101500.jpg").exists())
        // the viewer went back to the grid; again, and this time the user agrees
        tile("IMG_20240315_101500.jpg").performClick()
        Host.settle(rule)
        Host.viewerMenu(rule)
        tap("Удалить")
        Host.settle(rule)
        // The app asked the media store for a trash request, the consent the answer below settles.
        assertEquals("create_trash_request", HostMediaStore.requests.last())
        Host.answerConsent(activity, agree = true)
        Host.settle(rule)
        assertEquals("В корзину: 1", ShadowToast.getTextOfLatestToast())
        // the viewer went back to the grid, which follows the index
        assertTrue(Host.texts(rule).any { it.startsWith("6 файлов") })
    }

    @Test
    fun rotateTurnsJpegsAndListsTheOnesItCannot() {
        start {
            // Three files: a JPEG with an explicit normal orientation, a JPEG with capture data
            // but no orientation tag, and a PNG stored under a .jpg name.
            Host.jpeg(File(it, "Turn/IMG_20240401_100000.jpg"), make = "Canon", date = "2024:04:01 10:00:00", orientation = ExifInterface.ORIENTATION_NORMAL)
            Host.jpeg(File(it, "Turn/IMG_20240401_100100.jpg"), make = "Canon", date = "2024:04:01 10:01:00")
            Host.png(File(it, "Turn/Screenshot_20240401_100200.jpg"))
        }
        val turned = File(root, "Turn/IMG_20240401_100000.jpg")
        // Seven sample photos plus the three make ten.
        tap("Фото  (10)")
        Host.settle(rule)
        select("IMG_20240401_100000.jpg", "IMG_20240401_100100.jpg", "Screenshot_20240401_100200.jpg")
        icon("Ещё")
        tap("Повернуть (3)")
        Host.settle(rule)
        // One lossless turn moves the orientation tag from normal to 90 degrees.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(turned).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // Rewriting the tag changes the file's length, and the index row's size follows it.
        assertEquals(turned.length(), Db.get(Host.app).fileByPath(turned.path)!!.size)
        has("Не удалось повернуть")
        // The two that cannot be turned are listed, each with its reason.
        assertTrue(Host.texts(rule).any { it.contains("• IMG_20240401_100100.jpg — в снимке есть данные съёмки, но нет метки поворота") })
        assertTrue(Host.texts(rule).any { it.contains("• Screenshot_20240401_100200.jpg — повернуть без потерь можно только JPEG") })
        tap("Понятно")
        assertEquals("Повёрнуто: 1", ShadowToast.getTextOfLatestToast())
        // with media access only the system asks first; agreed, the photo is turned through its content address
        Host.setAllFiles(false)
        // Access is dropped and re-read, after which the grid rescans before the next action.
        activity.state.refreshAccess()
        Host.waitScan(rule)
        // the three stay chosen; the two that can't be turned are let go
        listOf("IMG_20240401_100100.jpg", "Screenshot_20240401_100200.jpg").forEach { tile(it).performClick() }
        icon("Ещё")
        tap("Повернуть (1)")
        Host.settle(rule)
        // In media-only mode the turn first asks the media store for write consent.
        assertEquals("create_write_request", HostMediaStore.requests.last())
        Host.answerConsent(activity, agree = true)
        Host.settle(rule)
        // A second turn adds 90 degrees to the first, giving 180.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, ExifInterface(turned).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        val row = Db.get(Host.app).fileByPath(turned.path)!!
        assertEquals(turned.length(), row.size)
        // the grid draws the turned photo anew: upside down its thumbnail lies (landscape) again, not the standing one of the first turn
        val thumb = ThumbCache(Host.app).fileFor(ThumbCache.key(root.path, row.path, row.mtime, row.size))
        Host.waitFor(rule) { thumb.exists() }
        assertTrue(BitmapFactory.decodeFile(thumb.path).let { it.width > it.height })
    }
}
